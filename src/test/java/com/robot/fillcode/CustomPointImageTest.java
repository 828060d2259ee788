/*
 * Tests outCustomPointImage, which renders one TIF per position, named prefix_page_index in the
 * given folder. It covers the synchronous path, argument checks, the asynchronous mode, failures
 * reported by page after retries, and a task refused once by the executor; the native library,
 * executor and 60-second future timeout all come from PrintTestSupport.
 */
package com.robot.fillcode;

import com.robot.fillcode.model.CodePosinfo;
import com.robot.fillcode.model.PrintRes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.robot.fillcode.PrintTestSupport.dir;
import static org.junit.jupiter.api.Assertions.*;

class CustomPointImageTest {

    @BeforeAll
    static void init() throws Exception {
        PrintTestSupport.init();
    }

    @Test
    void writesOneTifPerPosition() throws Exception {
        // The image takes the last two constructor arguments as its width and height in pixels,
        // here 160 by 96.
        CodePosinfo a = new CodePosinfo(0, 0, 0, 0, 160, 96);
        CodePosinfo b = new CodePosinfo(165, 0, 0, 0, 80, 40);
        PrintRes res = RobotPrint.outCustomPointImage(dir + "custom/", "img", Map.of(2, List.of(a, b)));
        assertTrue(res.isResult());
        assertEquals("成功", res.getMessage());
        // img_2_0 is prefix img, page key 2 and position 0 in that page's list.
        BufferedImage first = ImageIO.read(new File(dir + "custom/img_2_0.tif"));
        assertEquals(160, first.getWidth());
        assertEquals(96, first.getHeight());
        assertEquals(80, ImageIO.read(new File(dir + "custom/img_2_1.tif")).getWidth());
    }

    @Test
    void checkedMistakes() {
        PrintRes empty = RobotPrint.outCustomPointImage(dir + "custom/", "img", Map.of());
        assertFalse(empty.isResult());
        // An empty map is reported as a false result with a message, not thrown.
        assertEquals("codeInfos不能为空", empty.getMessage());
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> RobotPrint.outCustomPointImage(dir + "custom/", "img", Map.of(0, List.of(new CodePosinfo()))));
        assertEquals("页码从1开始", e.getMessage());
        // The trailing false returns at once with result true and "异步执行中", before any image is
        // written.
        PrintRes async = RobotPrint.outCustomPointImage(dir + "async/", "img", Map.of(1, List.of(new CodePosinfo(0, 0, 0, 0, 8, 8))), false);
        assertTrue(async.isResult());
        assertEquals("异步执行中", async.getMessage());
    }

    @Test
    void failedImageIsRetriedThenReportedByPage() throws Exception {
        // A folder below a plain file can't be made, so the renderer can never write there.
        Path blocked = Files.writeString(Path.of(dir, "blocked"), "");
        CodePosinfo pos = new CodePosinfo(0, 0, 0, 0, 16, 16);
        PrintRes res = RobotPrint.outCustomPointImage(blocked + "/sub/", "img", Map.of(3, List.of(pos)));
        assertFalse(res.isResult());
        assertEquals("铺码失败", res.getMessage());
        // errors maps each page to the positions that still failed, here page 3 with its one
        // position.
        assertEquals(Map.of(3, List.of(pos)), res.getErrors());
    }

    @Test
    void aRefusedTaskIsRetriedAtOnce() {
        // Without its retry the task would wait out the whole 60-second timeout.
        PrintTestSupport.rejections.set(1);
        // The 30 s bound is half the 60 s future timeout, so passing shows the refused task was
        // resubmitted and not left to time out.
        PrintRes res = assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
                RobotPrint.outCustomPointImage(dir + "refused/", "img", Map.of(1, List.of(new CodePosinfo(0, 0, 0, 0, 16, 16)))));
        assertTrue(res.isResult());
    }
}
