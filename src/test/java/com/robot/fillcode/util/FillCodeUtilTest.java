/*
 * Tests FillCodeUtil's page-to-position arithmetic against fixed expected numbers. The first test
 * swaps the global System.out, captures what main prints and parses it back into a CodePosinfo
 * with JnaUtil's Gson. The other tests call the static position methods directly and compare
 * coordinates.
 */
package com.robot.fillcode.util;

import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.CodePosinfo;
import com.robot.fillcode.model.PointInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FillCodeUtilTest {

    @Test
    void mainPrintsTheOid412PagePosition() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before the captured text is parsed.
        System.setOut(new PrintStream(printed, true));
        try {
            FillCodeUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        CodePosinfo pos = JnaUtil.getGson().fromJson(printed.toString(), CodePosinfo.class);
        assertEquals(new CodePosinfo(0, 195, 5, 0, 4950, 7020), pos);
    }

    @Test
    void pagesWrapAtTheEndOfARow() {
        // Page 104 still sits on the first row at x 16171, while page 105 wraps to x 0 and y 13.
        PointInfo p104 = FillCodeUtil.getCurrentPagePointInfo(104);
        assertEquals(16171, p104.getNStartX());
        assertEquals(0, p104.getNStartY());
        PointInfo p105 = FillCodeUtil.getCurrentPagePointInfo(105);
        assertEquals(0, p105.getNStartX());
        assertEquals(13, p105.getNStartY());
        assertEquals(16230, FillCodeUtil.getCurrentPageRightSPointInfo(542).getNStartX());
        assertEquals(13, FillCodeUtil.getCurrentPageRightSPointInfo(543).getNStartY());
        assertEquals(4710, FillCodeUtil.getCodePosinfo(p104).getPixel_width());
    }

    @Test
    void dianZhenPenPositionsPerType() {
        // For OID3S, page 99 expects x as the start x plus 98 steps of 165, which is 10 + 16170 =
        // 16180.
        assertEquals(new CodePosinfo(10 + 98 * 165, 20, 5, 0, 4950, 7020),
                FillCodeUtil.getCurrentPagePointInfoDianZhenPen(RbtDotMatrixType.OID3S, 99, 10, 20));
        assertEquals(234, FillCodeUtil.getCurrentPagePointInfoDianZhenPen(RbtDotMatrixType.OID3S, 100, 0, 0).getCode_start_y());
        CodePosinfo oid416 = FillCodeUtil.getCurrentPagePointInfoDianZhenPen(RbtDotMatrixType.OID4_16, 40722, 0, 0);
        assertEquals(0, oid416.getCode_start_x());
        assertEquals(146, oid416.getCode_start_y());
        // A null dot-matrix type is expected to fail with a RuntimeException rather than return a
        // position.
        assertThrows(RuntimeException.class, () -> FillCodeUtil.getCurrentPagePointInfoDianZhenPen(null, 1, 0, 0));
    }

    @Test
    void dualCameraBoxes() {
        assertEquals(new CodePosinfo(0, 3495, 1530, 60, 900, 390), FillCodeUtil.getCurrentPageLeftPointInfo(0));
        assertEquals(16230, FillCodeUtil.getCurrentPageLeftPointInfo(541).getCode_start_x());
        assertEquals(13 + 3495, FillCodeUtil.getCurrentPageLeftPointInfo(542).getCode_start_y());
        // The right-camera box for page 1 starts at x 30.
        assertEquals(new CodePosinfo(30, 3495, 2580, 60, 900, 390), FillCodeUtil.getCurrentPageRightPointInfo(1));
    }
}
