/*
 * Maps a page number to the starting code coordinates and the pixel rectangle used when filling a
 * page with dot code. Each method splits the page number into a row and column of a fixed-width
 * grid, then multiplies them by fixed steps to get the start X and Y. It also sets a fixed pixel
 * rectangle, which getCodePosinfo turns into an origin plus width and height.
 */
package com.robot.fillcode.util;

import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.CodePosinfo;
import com.robot.fillcode.model.PointInfo;

/**
 * 填点码
 */
public class FillCodeUtil {
    /**
     * Treats nPageIndex as 1-based with 104 pages per row: row = (nPageIndex - 1) / 104 and column
     * = (nPageIndex - 1) % 104 + 1. Page 104 gives row 0, column 104 and start X 103 * 157 =
     * 16171; page 105 gives row 1, column 1 and start (0, 13). Page 0 gives row -1, so start Y is
     * negative.
     */
    public static PointInfo getCurrentPagePointInfo(int nPageIndex) {
        int nPageTemp = nPageIndex;
        nPageIndex = nPageIndex / 104;
        if (nPageTemp % 104 == 0) nPageIndex--;
        int column = nPageTemp % 104 == 0 ? 104 : nPageTemp % 104;
        PointInfo point = new PointInfo();
        point.setNStartX((column - 1) * 157);
        point.setNStartY(nPageIndex * 13);
        point.setDbLeft(125);
        point.setDbTop(70);
        point.setDbRight(4835);
        point.setDbBottom(460);
        return point;
    }


    /**
     * Same 1-based split with 542 pages per row, stepping 30 in X and 13 in Y; for example, page
     * 543 starts at (0, 13).
     */
    public static PointInfo getCurrentPageRightSPointInfo(int nPageIndex) {
        int nPageTemp = nPageIndex;
        nPageIndex = nPageIndex / 542;
        if (nPageTemp % 542 == 0) nPageIndex--;
        int column = nPageTemp % 542 == 0 ? 542 : nPageTemp % 542;
        PointInfo point = new PointInfo();
        point.setNStartX((column - 1) * 30);
        point.setNStartY(nPageIndex * 13);
        point.setDbLeft(2568);
        point.setDbTop(70);
        point.setDbRight(3468);
        point.setDbBottom(460);
        return point;
    }

    /**
     * Uses the same 1-based split with a per-type row width and X and Y steps, shifted by offsetX
     * and offsetY; all three types share one pixel rectangle. Any other type throws. For example,
     * OID4_12 page 30394 gives row 1, column 1, start (offsetX, offsetY + 195), which is what main
     * prints.
     */
    public static CodePosinfo getCurrentPagePointInfoDianZhenPen(RbtDotMatrixType dotMatrixType, int nPageIndex, int offsetX, int offsetY) {
        PointInfo point = new PointInfo();
        int row;
        int column;
        switch (dotMatrixType) {
            case OID3S:
                row = nPageIndex / 99;
                if (nPageIndex % 99 == 0) row--;
                column = nPageIndex % 99 == 0 ? 99 : nPageIndex % 99;
                point.setNStartX(offsetX + (column - 1) * 165);
                point.setNStartY(offsetY + row * 234);
                point.setDbLeft(5);
                point.setDbTop(0);
                point.setDbRight(4955);
                point.setDbBottom(7020);
                break;
            case OID4_12:
                row = nPageIndex / 30393;
                if (nPageIndex % 30393 == 0) row--;
                column = nPageIndex % 30393 == 0 ? 30393 : nPageIndex % 30393;
                point.setNStartX(offsetX + (column - 1) * 138);
                point.setNStartY(offsetY + row * 195);
                point.setDbLeft(5);
                point.setDbTop(0);
                point.setDbRight(4955);
                point.setDbBottom(7020);
                break;
            case OID4_16:
                row = nPageIndex / 40721;
                if (nPageIndex % 40721 == 0) row--;
                column = nPageIndex % 40721 == 0 ? 40721 : nPageIndex % 40721;
                point.setNStartX(offsetX + (column - 1) * 103);
                point.setNStartY(offsetY + row * 146);
                point.setDbLeft(5);
                point.setDbTop(0);
                point.setDbRight(4955);
                point.setDbBottom(7020);
                break;
            default:
                throw new RuntimeException("不支持的编码格式");
        }

        return getCodePosinfo(point);
    }

    /**
     * Takes a 0-based index: it is incremented first, then split 542 per row, with start Y shifted
     * by 3495. Index 0 starts at (0, 3495) and index 542 at (0, 3508). activeLeft and activeTop
     * move the rectangle to 1530, 60 through 2430, 450.
     */
    public static CodePosinfo getCurrentPageLeftPointInfo(int nPageIndex) {
        ++nPageIndex;
        int nPageTemp = nPageIndex;
        nPageIndex = nPageIndex / 542;
        if (nPageTemp % 542 == 0) nPageIndex--;
        int activeLeft = -15;
        int activeTop = -10;
        int column = nPageTemp % 542 == 0 ? 542 : nPageTemp % 542;
        PointInfo point = new PointInfo();
        point.setNStartX((column - 1) * 30);
        point.setNStartY(nPageIndex * 13 + 3495);
        point.setDbLeft(1545 + activeLeft);
        point.setDbTop(70 + activeTop);
        point.setDbRight(2445 + activeLeft);
        point.setDbBottom(460 + activeTop);
        return getCodePosinfo(point);
    }


    /**
     * Same as getCurrentPageLeftPointInfo, except the shifted rectangle is 2580, 60 through 3480,
     * 450.
     */
    public static CodePosinfo getCurrentPageRightPointInfo(int nPageIndex) {
        ++nPageIndex;
        int nPageTemp = nPageIndex;
        nPageIndex = nPageIndex / 542;
        if (nPageTemp % 542 == 0) nPageIndex--;
        int activeLeft = 12;
        int activeTop = -10;
        int column = nPageTemp % 542 == 0 ? 542 : nPageTemp % 542;
        PointInfo point = new PointInfo();
        point.setNStartX((column - 1) * 30);
        point.setNStartY(nPageIndex * 13 + 3495);
        point.setDbLeft(2568 + activeLeft);
        point.setDbTop(70 + activeTop);
        point.setDbRight(3468 + activeLeft);
        point.setDbBottom(460 + activeTop);
        return getCodePosinfo(point);
    }

    /**
     * Copies the start coordinates and converts the rectangle to its top-left corner plus size,
     * truncating the doubles to int. For example, the right rectangle becomes position (2580, 60),
     * width 900, height 390.
     */
    public static CodePosinfo getCodePosinfo(PointInfo point) {
        CodePosinfo codeInfo = new CodePosinfo();
        codeInfo.code_start_x = point.getNStartX();
        codeInfo.code_start_y = point.getNStartY();
        codeInfo.pixel_pos_x = (int) point.getDbLeft();
        codeInfo.pixel_pos_y = (int) point.getDbTop();
        codeInfo.pixel_width = (int) (point.getDbRight() - point.getDbLeft());
        codeInfo.pixel_height = (int) (point.getDbBottom() - point.getDbTop());
        return codeInfo;
    }

    /**
     * Prints the OID4_12 result for page 30394 as JSON, which shows the wrap onto the second row.
     */
    public static void main(String[] args) {
        System.out.println(JnaUtil.getGson().toJson(getCurrentPagePointInfoDianZhenPen(RbtDotMatrixType.OID4_12, 30394, 0, 0)));
    }
}
