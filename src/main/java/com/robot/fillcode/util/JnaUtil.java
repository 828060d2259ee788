/*
 * Holds shared state for the background image: its fixed size and resolution, the bundled PNG read
 * into memory, and the temp folder that FileUtil.newBgPng writes crops into. loadDll loads the
 * native library by absolute path and then calls unZipBgImg, which reads the bytes and creates the
 * folder. That must happen before any crop. The class also offers byte/boolean conversion and a
 * lazily created shared Gson.
 */
package com.robot.fillcode.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnaUtil {

    private final static Logger log = LoggerFactory.getLogger(JnaUtil.class);

    public static Integer BG_IMAGE_WIDTH = 4965;
    public static Integer BG_IMAGE_HEIGHT = 7030;
    public static Integer BG_IMAGE_DPI = 600;
    /**
     * Set by unZipBgImg to rootPath + "temp/"; null until then.
     */
    public static String BG_IMAGE_TEMP;
    /**
     * The whole contents of the bundled bg_img.png, replaced on every readBgImage call.
     */
    public static byte[] BG_IMAGE_BYTES;

    /**
     * 加载dll
     */
    public static void loadDll() throws Exception {
        try {
            System.load("/usr/lib/libRbtmulticoncurrencyprint.so");
        } catch (Exception e) {
            log.error("libRbtmulticoncurrencyprint加载失败！加载路径[/usr/lib/libRbtmulticoncurrencyprint.so]", e);
            throw e;
        }
        // The background folder becomes the temp/ sub-folder of this directory.
        String tempPath = "/tmp/robotpen_fillcode/";
        // 解压背景图
        unZipBgImg(tempPath);
    }

    /**
     * 解压背景图
     *
     * @param rootPath
     * @throws Exception
     */
    public static void unZipBgImg(String rootPath) throws Exception {
        // Reads the background into memory, then creates rootPath + "temp/" and stores it as
        // BG_IMAGE_TEMP; errors are logged and rethrown. rootPath must end with "/" because it is
        // concatenated directly.
        try {
            // 解压背景图片
            readBgImage();
            BG_IMAGE_TEMP = rootPath.concat("temp/");
            File temp = new File(BG_IMAGE_TEMP);
            if (!temp.exists()) {
                temp.mkdirs();
            }
        } catch (Exception e) {
            log.error("bg_img.png 解压失败!", e);
            throw e;
        }
    }

    /**
     * 读取背景图
     *
     * @throws Exception
     */
    public static void readBgImage() throws Exception {
        // Copies the classpath resource /bg_img.png into BG_IMAGE_BYTES in 1 KB chunks. A missing
        // resource makes getResource return null, and the resulting exception is logged and
        // rethrown.
        try (
                InputStream in = FileUtil.class.getResource("/bg_img.png").openStream();
        ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = in.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
            BG_IMAGE_BYTES = out.toByteArray();
            out.close();
        } catch (Exception e) {
            log.error("readBgImage error: ", e);
            throw e;
        }
    }

    public static byte booleanToByte(final boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Any non-zero byte counts as true, so byteToBoolean(booleanToByte(b)) returns b.
     */
    public static boolean byteToBoolean(final byte value) {
        return value != 0;
    }

    private static volatile Gson gson;

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock once the instance
     * exists. The second check inside the lock stops two threads from each creating one.
     */
    public static Gson getGson() {
        if (gson == null) {
            synchronized (JnaUtil.class) {
                if (gson == null) {
                    gson = new GsonBuilder().create();
                }
            }
        }
        return gson;
    }
}
