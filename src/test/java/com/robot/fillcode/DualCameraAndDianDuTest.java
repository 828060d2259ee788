/*
 * Tests dual-camera printing, which lays a left and a right code on each page, and dianDu
 * printing, which lays element codes inside caller-given boxes on chosen pages. Placements are
 * read back from the written PDFs in points, and the image-only dual-camera call is checked
 * against the left and right positions FillCodeUtil gives for a page.
 */
package com.robot.fillcode;

import com.itextpdf.text.PageSize;
import com.robot.fillcode.model.ElementCodePosinfo;
import com.robot.fillcode.model.info.IPrintInfo;
import com.robot.fillcode.model.info.PrintInfo;
import com.robot.fillcode.util.FillCodeUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.robot.fillcode.PrintTestSupport.PT;
import static com.robot.fillcode.PrintTestSupport.dir;
import static com.robot.fillcode.PrintTestSupport.images;
import static com.robot.fillcode.PrintTestSupport.pdf;
import static org.junit.jupiter.api.Assertions.*;

class DualCameraAndDianDuTest {
    private static String a4;

    @BeforeAll
    static void init() throws Exception {
        PrintTestSupport.init();
        a4 = pdf("dual", PageSize.A4, 2);
    }

    @Test
    void dualCameraLaysALeftAndARightCodeOnEachPage() throws Exception {
        // Codes 1 and 537124 go one per page in list order.
        assertTrue(RobotPrint.dualCameraPrint(a4, dir + "out/", "dual", List.of(1L, 537124L)));
        for (List<float[]> page : images(dir + "out/dual.pdf")) {
            assertEquals(2, page.size());
            // Left code at 1530 px = 183.6 pt, right code at 2580 px = 309.6 pt, and the right
            // image is 900 px = 108 pt wide.
            assertEquals(1530 * PT, page.get(0)[0], 0.01);
            assertEquals(2580 * PT, page.get(1)[0], 0.01);
            assertEquals(900 * PT, page.get(1)[2], 0.01);
        }
        // The result is keyed by page, 1 here for the one code, with the left image's info first
        // and the right's second.
        Map<Integer, List<IPrintInfo>> images = RobotPrint.dualCameraPrintImage(dir + "img/", "dual", List.of(537124L), true);
        assertEquals(FillCodeUtil.getCurrentPageLeftPointInfo(1), ((PrintInfo) images.get(1).get(0)).getCodePosinfo());
        assertEquals(FillCodeUtil.getCurrentPageRightPointInfo(1), ((PrintInfo) images.get(1).get(1)).getCodePosinfo());
    }

    @Test
    void dianDuLaysElementCodesAtTheirBoxes() throws Exception {
        // First argument is the element number, then left 600, top 600, width 300 and height 240
        // px, so the lower edge sits 840 px below the page top.
        ElementCodePosinfo box = new ElementCodePosinfo(7, 600, 600, 300, 240);
        assertTrue(RobotPrint.dianDuPrint(a4, dir + "out/", "book", Map.of(2, List.of(box, new ElementCodePosinfo(8, 1200, 600, 300, 240)))));
        List<List<float[]>> pages = images(dir + "out/book.pdf");
        // Page 1 has no entry in the map, so it gets no images.
        assertEquals(0, pages.get(0).size());
        assertEquals(2, pages.get(1).size());
        assertEquals(72, pages.get(1).get(0)[0], 0.01);
        assertEquals(PageSize.A4.getHeight() - 840 * PT, pages.get(1).get(0)[1], 0.01);
        // The second box's left edge of 1200 px is 144 pt.
        assertEquals(144, pages.get(1).get(1)[0], 0.01);
    }

    @Test
    void checkedMistakes() {
        assertFalse(RobotPrint.dualCameraPrint(a4, dir + "out/", "bad", List.of()));
        assertFalse(RobotPrint.dualCameraPrint(dir + "missing.pdf", dir + "out/", "bad", List.of(1L)));
        assertFalse(RobotPrint.dianDuPrint(a4, dir + "out/", "bad", Map.of()));
        // A null map gives a null result rather than an exception.
        assertNull(RobotPrint.dianDuPrintImage(dir + "out/", "bad", null));
    }
}
