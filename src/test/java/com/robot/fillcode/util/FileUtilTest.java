/*
 * Tests FileUtil's helpers once JnaUtil.unZipBgImg has set up a working folder: blank background
 * PNGs under its temp folder, cropping, turning near-white pixels transparent, recursive file
 * listing, and extracting bundled native libraries into a folder under user.home. The crops are
 * checked for 600 dpi by reading the pixel size stored in the PNG metadata.
 */
package com.robot.fillcode.util;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilTest {
    private static Path dir;

    @BeforeAll
    static void loadBackground() throws Exception {
        // Kept after the run: the background folder is shared by every test in the JVM.
        dir = Files.createTempDirectory("fileutil");
        // newBgPng writes below the folder unzipped here, in its temp subfolder, as the first test
        // asserts.
        JnaUtil.unZipBgImg(dir + "/");
    }

    /** Horizontal pixel size in millimetres, as written by pngDPI. */
    private static double pixelSizeMm(String png) throws Exception {
        // Reads the standard javax_imageio_1.0 metadata tree, where HorizontalPixelSize is
        // millimetres per pixel, so 600 dpi gives 25.4 / 600 ≈ 0.0423.
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(png))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            IIOMetadataNode size = (IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0);
            return Double.parseDouble(size.getAttribute("value"));
        }
    }

    @Test
    void cropsAreWrittenAs600DpiPngs() throws Exception {
        String bg = FileUtil.newBgPng("bg", 120, 80);
        assertEquals(dir + "/temp/bg.png", bg);
        BufferedImage image = ImageIO.read(new File(bg));
        assertEquals(120, image.getWidth());
        assertEquals(80, image.getHeight());
        assertEquals(25.4 / 600, pixelSizeMm(bg), 1e-4);

        String crop = dir + "/crop.png";
        // Rectangle(10, 10, 50, 40) yields a 50 by 40 crop that keeps the 600-dpi setting.
        assertTrue(FileUtil.readUsingImageReader(bg, crop, new Rectangle(10, 10, 50, 40)));
        assertEquals(40, ImageIO.read(new File(crop)).getHeight());
        assertEquals(25.4 / 600, pixelSizeMm(crop), 1e-4);
        // A missing source gives false rather than an exception.
        assertFalse(FileUtil.readUsingImageReader(dir + "/missing.png", crop, new Rectangle(0, 0, 1, 1)));
    }

    @Test
    void nearWhiteBecomesTransparent() throws Exception {
        BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        // 0xF0F0F0, 240 in each channel, counts as near white; 0x202020 must stay opaque with its
        // colour unchanged.
        src.setRGB(0, 0, 0xF0F0F0);
        src.setRGB(1, 0, 0x202020);
        ImageIO.write(src, "png", new File(dir + "/src.png"));
        assertTrue(FileUtil.transferAlpha2File(dir + "/src.png", dir + "/alpha.png"));
        BufferedImage out = ImageIO.read(new File(dir + "/alpha.png"));
        // >>> 24 takes the alpha byte unsigned; at most 2 means all but transparent.
        assertTrue(out.getRGB(0, 0) >>> 24 <= 2);
        assertEquals(0xFF202020, out.getRGB(1, 0));
        assertFalse(FileUtil.transferAlpha2File(dir + "/missing.png", dir + "/none.png"));
    }

    @Test
    void findFileListWalksFolders() throws Exception {
        Path root = Files.createDirectories(dir.resolve("tree/sub"));
        Files.writeString(dir.resolve("tree/a.txt"), "a");
        Files.writeString(root.resolve("b.txt"), "b");
        // Only files are listed, at any depth, without the folders themselves.
        List<String> files = FileUtil.findFileList(dir + "/tree");
        assertEquals(2, files.size());
        assertTrue(files.contains(dir + "/tree/a.txt"));
        assertTrue(files.contains(dir + "/tree/sub/b.txt"));
        // A path that doesn't exist comes back as a one-item list holding that path.
        assertEquals(List.of(dir + "/none"), FileUtil.findFileList(dir + "/none"));
    }

    @Test
    void bundledLibrariesAreExtractedFromTheClasspath() throws Exception {
        String home = System.getProperty("user.home");
        String jnaPath = System.getProperty("jna.library.path");
        // user.home is pointed at the temp folder so extraction lands there; the finally block
        // restores it and jna.library.path.
        System.setProperty("user.home", dir.toString());
        try {
            FileUtil.initJnaLibraryPath("fillcode", Map.of("demo", List.of("demo-dep.txt")));
            // The layout is user.home/<name>-library/linux-x86-<32 or 64>/, the last part taken
            // from sun.arch.data.model, and that folder becomes jna.library.path.
            String folder = dir + "/fillcode-library/linux-x86-" + System.getProperty("sun.arch.data.model") + "/";
            assertEquals(folder, System.getProperty("jna.library.path"));
            // Library name demo becomes libdemo.so, while the listed dependency file is copied
            // under its own name.
            assertEquals(folder + "libdemo.so", FileUtil.getDllPath("demo"));
            assertEquals("demo library\n", Files.readString(Path.of(folder, "libdemo.so")));
            assertTrue(new File(folder, "demo-dep.txt").exists());
            // A resource absent from the classpath gives false, and a library never extracted has
            // no path.
            assertFalse(FileUtil.unzipJarFile("/", folder, "missing.so"));
            assertNull(FileUtil.getDllPath("missing"));
        } finally {
            System.setProperty("user.home", home);
            System.setProperty("jna.library.path", jnaPath);
        }
    }
}
