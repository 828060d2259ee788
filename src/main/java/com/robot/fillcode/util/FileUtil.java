/*
 * Extracts native libraries bundled on the classpath into a per-user folder and points JNA at it.
 * It also crops, recolours and rewrites PNG images at a chosen resolution. initJnaLibraryPath
 * picks a platform folder, copies each library and its dependencies through unzipJarFile, and
 * records the extracted path in loadPath so getDllPath can find it later. The image methods read
 * with ImageIO and write through pngDPI, which stamps the resolution via setDPI. newBgPng needs
 * JnaUtil to have loaded the background bytes and set its temp folder first.
 */
package com.robot.fillcode.util;

import com.twelvemonkeys.imageio.stream.ByteArrayImageInputStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private final static Logger log = LoggerFactory.getLogger(FileUtil.class);
    /**
     * Centimetres per inch; setDPI uses it to turn dots per inch into a per-millimetre figure.
     */
    private final static double INCH_2_CM = 2.54;
    /**
     * Maps each library name given to initJnaLibraryPath to the full path of its extracted file.
     * An entry is added only when the library itself was copied, and nothing removes entries.
     */
    private static final Map<String, String> loadPath = new HashMap<>();

    /**
     * 加载dll
     */
    public static void initJnaLibraryPath(String projectName, Map<String, List<String>> dllNames) {
        // Picks the file suffix, file-name pattern and platform folder from the OS name and JVM
        // bitness, then extracts every library. For example, on 64-bit Linux with projectName
        // "demo" and key "foo", the file is libfoo.so under user home +
        // "/demo-library/linux-x86-64/". Any failure, including an unsupported OS, is only logged,
        // so callers learn of it only through missing getDllPath entries.
        try {
            final String os = System.getProperty("os.name");
            final String arch = System.getProperty("sun.arch.data.model");
            String suffix;
            String rootPath;
            String dllNameFormat = null;
            // Only the start of the lowercased OS name is tested. Windows keeps dllNameFormat null
            // and so gets no "lib" prefix, while Linux and Mac do.
            if (os.toLowerCase().startsWith("win")) {
                // windows平台处理
                suffix = ".dll";
                rootPath = "/win32-x86-".concat(arch);
            } else if (os.toLowerCase().startsWith("linux")) {
                // linux平台处理
                suffix = ".so";
                rootPath = "/linux-x86-".concat(arch);
                dllNameFormat = "lib%s";
            } else if (os.toLowerCase().startsWith("mac")) {
                //mac平台处理
                suffix = ".dylib";
                rootPath = "/mac-x86-".concat(arch);
                dllNameFormat = "lib%s";
            } else {
                throw new RuntimeException("不支持的操作系统");
            }

            // 初始化dll加载路径
            String userHome = System.getProperty("user.home");
            // Backslashes in the home directory become slashes so the path joins cleanly with the
            // "/"-based folder. It ends in "/" because file names are appended directly.
            String jnaLibraryPath = userHome.replaceAll("\\\\", "/").concat("/").concat(projectName).concat("-library").concat(rootPath).concat("/");
            log.debug("jnaLibraryPath:{}", jnaLibraryPath);
            // Set before any file is copied, so JNA searches this folder even if later extractions
            // fail.
            System.setProperty("jna.library.path", jnaLibraryPath);

            // The same platform folder, with a trailing slash, is the classpath location the files
            // are read from.
            rootPath = rootPath.concat("/");
            /**
             * 解压dll到本地
             */
            for (Map.Entry<String, List<String>> entry : dllNames.entrySet()) {
                String dllName = entry.getKey();
                log.debug("开始加载动态库[{}]", dllName);
                String fileName;
                if (dllNameFormat != null) {
                    fileName = String.format(dllNameFormat, dllName).concat(suffix);
                } else {
                    fileName = dllName.concat(suffix);
                }
                log.debug("fileName:{}", fileName);
                // Dependencies are copied only after the main library succeeded.
                if (unzipJarFile(rootPath, jnaLibraryPath, fileName)) {
                    List<String> reliants = entry.getValue();
                    if (reliants != null && !reliants.isEmpty()) {
                        unZipJarFiles(rootPath, jnaLibraryPath, reliants);
                    }
                    // The dependency copy result is ignored, so the main library's path is
                    // recorded even if a dependency failed.
                    loadPath.put(dllName, jnaLibraryPath.concat(fileName));
                }
            }
        } catch (Exception e) {
            log.error("initJnaLibraryPath error:", e);
        }
    }

    /**
     * 解压jar文件
     *
     * @param originalPath
     * @param targetFilePath
     * @param targetFileName
     */
    public static boolean unzipJarFile(String originalPath, String targetFilePath, String targetFileName) throws IOException {
        // Copies the classpath resource originalPath + targetFileName to targetFilePath +
        // targetFileName and returns true on success. A directory part in the name is moved onto
        // both paths, so "sub/libx.so" reads originalPath + "sub/libx.so" and writes
        // targetFilePath + "sub/libx.so". A missing resource makes getResource return null; the
        // call then returns false after the old file was already deleted.
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (targetFileName.indexOf("/") != -1) {
                String prefixPath = targetFileName.substring(0, targetFileName.lastIndexOf("/") + 1);
                originalPath = originalPath + prefixPath;
                targetFilePath = targetFilePath + prefixPath;
                targetFileName = targetFileName.substring(targetFileName.lastIndexOf("/") + 1, targetFileName.length());
            }
            File dll = new File(targetFilePath.concat(targetFileName));
            // Removing the old file first means the copy always starts from a new empty file.
            if (dll.exists()) {
                dll.delete();
            }
            in = FileUtil.class.getResource(originalPath.concat(targetFileName)).openStream();
            // 如果不存在文件夹则创建
            File dir = new File(targetFilePath);
            // mkdirs creates the whole parent chain, which is needed when the name carried a
            // sub-folder.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            dll.createNewFile();
            out = new FileOutputStream(dll);
            byte[] buf = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks until read returns -1 at end of stream, writing only the bytes
            // actually read.
            while ((i = in.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
            in.close();
            out.close();
            log.debug("解压成功[{}]", targetFileName);
            return true;
        } catch (Exception e) {
            // Any exception, including a missing resource, is logged and becomes false rather than
            // being thrown.
            log.error("解压失败[" + targetFileName + "]:", e);
            return false;
        } finally {
            // Closing here as well releases the streams after a mid-copy failure; only errors from
            // this closing can escape as IOException.
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    /**
     * Same copy as the three-argument form, but the resource name and the written name are given
     * separately, each with its own directory part moved onto its own path. For example,
     * originalFileName "a/x.so" with targetFileName "b/y.so" reads originalPath + "a/x.so" and
     * writes targetFilePath + "b/y.so".
     */
    public static boolean unzipJarFile(String originalPath, String originalFileName, String targetFilePath, String targetFileName) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            if (originalFileName.indexOf("/") != -1) {
                String prefixPath = originalFileName.substring(0, originalFileName.lastIndexOf("/") + 1);
                originalPath = originalPath + prefixPath;
                originalFileName = originalFileName.substring(originalFileName.lastIndexOf("/") + 1, originalFileName.length());
            }

            if (targetFileName.indexOf("/") != -1) {
                String prefixPath = targetFileName.substring(0, targetFileName.lastIndexOf("/") + 1);
                targetFilePath = targetFilePath + prefixPath;
                targetFileName = targetFileName.substring(targetFileName.lastIndexOf("/") + 1, targetFileName.length());
            }

            File dll = new File(targetFilePath.concat(targetFileName));
            if (dll.exists()) {
                dll.delete();
            }
            in = FileUtil.class.getResource(originalPath.concat(originalFileName)).openStream();
            // 如果不存在文件夹则创建
            File dir = new File(targetFilePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            dll.createNewFile();
            out = new FileOutputStream(dll);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = in.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
            in.close();
            out.close();
            log.debug("解压成功[{}]", targetFileName);
            return true;
        } catch (Exception e) {
            log.error("解压失败[" + targetFileName + "]:", e);
            return false;
        } finally {
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    /**
     * 解压jar中的文件们
     *
     * @param originalPath
     * @param targetFilePath
     * @param fileNames
     * @throws IOException
     */
    public static boolean unZipJarFiles(String originalPath, String targetFilePath, List<String> fileNames) throws IOException {
        // Copies the names in order and returns false at the first failure; files copied before it
        // stay on disk. An empty list returns true.
        for (final String fileName : fileNames) {
            if (!unzipJarFile(originalPath, targetFilePath, fileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取dll地址
     *
     * @param dll
     * @return
     */
    public static String getDllPath(String dll) {
        // Returns null for a name initJnaLibraryPath never handled or whose main file failed to
        // copy.
        return loadPath.get(dll);
    }

    /**
     * 获取路径
     *
     * @param path
     * @return
     */
    public static URL getFilePathUrl(String path) {
        // Resolved by the thread's context class loader, so the path is relative to the classpath
        // root and written without a leading "/". The result is null when nothing is found.
        return Thread.currentThread().getContextClassLoader().getResource(path);
    }

    /**
     * 获取图片
     *
     * @param imagePath
     * @return
     */
    public static Image getImage(String imagePath) {
        // The path is resolved through getFilePathUrl.
        return Toolkit.getDefaultToolkit().createImage(getFilePathUrl(imagePath));
    }

    /**
     * 获取图片
     *
     * @param imagePath
     * @return
     */
    public static ImageIcon getImageIcon(String imagePath) {
        // ImageIcon waits until the image is fully loaded before returning.
        return new ImageIcon(getFilePathUrl(imagePath));
    }

    /**
     * 递归遍历目录下所有的文件
     *
     * @param filePath
     * @return
     */
    public static List<String> findFileList(String filePath) {
        // Walks the directory depth-first and returns the paths of all regular files beneath it;
        // sub-directories contribute their files, not themselves. A path that is not an existing
        // directory comes back as a one-element list holding the input string, even if nothing
        // exists there. An empty directory gives an empty list.
        File file = new File(filePath);
        List<String> fileNames = new ArrayList<String>();
        if (file.exists() && file.isDirectory()) {
            String[] files = file.list();
            // list() returns null when the directory cannot be read, which is treated like an
            // empty directory.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File f = new File(file, files[i]);
                    if (f.isFile()) {
                        fileNames.add(f.getPath());
                    } else {
                        // Anything that is not a regular file is recursed into, and the recursive
                        // call's own directory check decides what it adds.
                        fileNames.addAll(findFileList(f.getPath()));
                    }
                }
            }
            return fileNames;
        }
        fileNames.add(filePath);
        return fileNames;
    }


    /**
     * 去掉背景图中的杂色（无色说明是印上的）
     *
     * @param imgSrc    原图
     * @param imgTarget 目标图
     * @return
     */
    public static boolean transferAlpha2File(String imgSrc, String imgTarget) {
        // Reads imgSrc, makes near-white pixels almost transparent with transferAlpha, and writes
        // the result as PNG to imgTarget. Returns true only when ImageIO.write reports that it
        // wrote the image; any exception is logged and gives false.
        boolean result = false;
        File file = new File(imgSrc);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            BufferedImage bi = ImageIO.read(is);
            BufferedImage bufferedImage = transferAlpha(bi);
            result = ImageIO.write(bufferedImage, "png", new File(imgTarget));
        } catch (Exception e) {
            log.error("transferAlpha2File", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("is.close", e);
                }
            }
        }
        return result;
    }

    /**
     * Copies the image into a 4-byte ABGR buffer through an ImageIcon. For each pixel whose red,
     * green and blue are all above 225, it sets alpha to 1 and keeps the colour. For example,
     * (240, 240, 240) becomes nearly transparent, while (220, 250, 250) stays because 255 - 220 =
     * 35 is not below 30. Other pixels are written back unchanged, and the source image is not
     * modified.
     */
    public static BufferedImage transferAlpha(BufferedImage biSrc) {
        ImageIcon imageIcon = new ImageIcon(biSrc);
        BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(),
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
        g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
        // The alpha written is alphaValue + 1, which is 1 out of 255, not 0.
        int alphaValue = 0;
        for (int y = bufferedImage.getMinY(); y < bufferedImage.getHeight(); y++) {
            for (int x = bufferedImage.getMinX(); x < bufferedImage.getWidth(); x++) {
                int rgb = bufferedImage.getRGB(x, y);
                // getRGB returns packed ARGB, so these masks and shifts pull out the 8-bit red,
                // green and blue channels.
                int R = (rgb & 0xff0000) >> 16;
                int G = (rgb & 0xff00) >> 8;
                int B = (rgb & 0xff);
                // 让无色也就是背景设为透明，
                if (255 - R < 30 && 255 - G < 30 && 255 - B < 30) {
                    // Keeps the low 24 colour bits and replaces only the top alpha byte.
                    rgb = (alphaValue + 1) << 24 | (rgb & 0x00ffffff);
                }
                bufferedImage.setRGB(x, y, rgb);
            }
        }
        g2D.drawImage(bufferedImage, 0, 0, imageIcon.getImageObserver());
        return bufferedImage;
    }

    /**
     * 裁图
     *
     * @param src  原图
     * @param dest 结果图
     * @param rect 裁剪区域
     * @return
     */
    public static boolean readUsingImageReader(String src, String dest, Rectangle rect) {
        // Decodes only the rect region of the PNG file src and writes it to dest at 600 dpi
        // through pngDPI. Returns pngDPI's result, or false after logging if reading throws, for
        // example when the region does not overlap the image.
        try (
                InputStream source = new FileInputStream(src);
                ImageInputStream iis = ImageIO.createImageInputStream(source);
        ) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("png");
            // The first registered PNG reader is used; passing true to setInput marks the stream
            // as forward-only.
            ImageReader reader = readers.next();
            reader.setInput(iis, true);
            ImageReadParam param = reader.getDefaultReadParam();
            // Limiting the source region makes the reader decode just that rectangle, so the
            // output is rect's width by height.
            param.setSourceRegion(rect);
            BufferedImage bi = reader.read(0, param);
            return pngDPI(dest, bi, 600);
        } catch (Exception e) {
            log.error("readUsingImageReader error:", e);
        }
        return false;
    }

    /**
     * 生成新的背景图片
     *
     * @param fileName
     * @param width
     * @param height
     * @return
     */
    public static String newBgPng(String fileName, int width, int height) {
        // Crops the top-left width-by-height area from the in-memory background PNG and writes it
        // to BG_IMAGE_TEMP + fileName + ".png" at BG_IMAGE_DPI. Returns that path, or null on
        // failure; for example, "p1", 1000, 2000 writes a 1000 x 2000 p1.png. JnaUtil.readBgImage
        // must have filled BG_IMAGE_BYTES and BG_IMAGE_TEMP must be set. The path is built before
        // the try, so an unset folder throws instead of returning null.
        String outType = "png";
        String outPng = JnaUtil.BG_IMAGE_TEMP.concat(fileName).concat(".").concat(outType);
        // The source is the byte array, so each call decodes the background afresh from memory.
        try (ImageInputStream iis = new ByteArrayImageInputStream(JnaUtil.BG_IMAGE_BYTES)) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(outType);
            ImageReader reader = readers.next();
            reader.setInput(iis, true);
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceRegion(new Rectangle(0, 0, width, height));
            BufferedImage bi = reader.read(0, param);
            if (pngDPI(outPng, bi, JnaUtil.BG_IMAGE_DPI)) {
                return outPng;
            }
        } catch (Exception e) {
            log.error(String.format("newBgPng error[%s,%d,%d]", fileName, width, height), e);
        }

        return null;
    }

    /**
     * Manual driver: loads the background bytes, points the temp folder at a fixed local
     * directory, then reads counts from standard input. For each count it writes that many 1000 x
     * 2000 crops named test0, test1 and so on. The loop ends only when the Scanner throws, for
     * example on non-numeric input or end of input.
     */
    public static void main(String[] args) throws Exception {
        JnaUtil.readBgImage();
        JnaUtil.BG_IMAGE_TEMP = "D://test/";

        try (Scanner in = new Scanner(System.in)) {
            while (true) {
                int count = in.nextInt();
                for (int i = 0; i < count; i++) {
                    newBgPng("test" + i, 1000, 2000);
                }
            }
        }
    }

    /**
     * 设置dpi
     *
     * @param outPng
     * @param image
     * @param dpi
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public static boolean pngDPI(String outPng, BufferedImage image, int dpi) throws MalformedURLException, IOException {
        // Writes the whole image, with no source region.
        return pngDPI(outPng, image, dpi, null);
    }

    /**
     * 设置dpi
     *
     * @param outPng
     * @param image
     * @param dpi
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public static boolean pngDPI(String outPng, BufferedImage image, int dpi, Rectangle rect) throws MalformedURLException, IOException {
        // Tries each registered PNG writer in turn and returns true after the first successful
        // write. A writer whose default metadata is read-only or lacks the standard format is
        // skipped, and a failed write is logged before the next writer is tried. Returns false
        // when none succeeds; when rect is given, only that region is written.
        Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName("png");
        while (iw.hasNext()) {
            ImageWriter writer = iw.next();
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            if (rect != null) {
                writeParam.setSourceRegion(rect);
            }
            // The default metadata is requested for an RGB image type, whatever type the image
            // actually has.
            ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
            IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
            if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported()) {
                continue;
            }
            // The output stream on outPng is opened per attempt and closed by try-with-resources,
            // even when the write fails.
            try (FileImageOutputStream output = new FileImageOutputStream(new File(outPng))) {
                setDPI(metadata, dpi);
                writer.setOutput(output);
                writer.write(metadata, new IIOImage(image, null, metadata), writeParam);
                return true;
            } catch (Exception e) {
                log.error("pngDPI error:", e);
            }
        }

        return false;
    }

    /**
     * Merges a standard-format Dimension node into the metadata, with the same value in
     * HorizontalPixelSize and VerticalPixelSize. The value is dpi / 10 / 2.54, so 600 dpi gives
     * about 23.62. If the tree is rejected, mergeTree throws IIOInvalidTreeException, which
     * pngDPI's catch logs.
     */
    private static void setDPI(IIOMetadata metadata, int dpi) throws IIOInvalidTreeException {
        // for PNG, it's dots per millimeter
        double dotsPerMilli = 1.0 * dpi / 10 / INCH_2_CM;

        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(dotsPerMilli));

        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(dotsPerMilli));

        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);

        // "javax_imageio_1.0" is the plugin-neutral standard format that pngDPI confirmed the
        // writer supports.
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);

        metadata.mergeTree("javax_imageio_1.0", root);
    }

}
