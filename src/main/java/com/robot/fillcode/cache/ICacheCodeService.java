package com.robot.fillcode.cache;

import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.info.PrintInfo;

/**
 * Stores and looks up PrintInfo by dot-matrix type and index. Both calls also take offsetX and
 * offsetY.
 */
public interface ICacheCodeService {

    /**
     *
     * @param dotMatrixType 点阵码类型
     * @param index 坐标
     * @return 获取当前坐标的所有点阵码信息
     */
    PrintInfo getPrintInfo(RbtDotMatrixType dotMatrixType, Integer index, int offsetX, int offsetY);

    /**
     *
     * @param dotMatrixType 点阵码类型
     * @param printInfo 打印信息
     */
    void setPrintInfo(RbtDotMatrixType dotMatrixType, PrintInfo printInfo, int offsetX, int offsetY);
}
