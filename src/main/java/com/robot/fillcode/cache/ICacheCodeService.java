package com.robot.fillcode.cache;

import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.info.PrintInfo;

/**
 * Stores and looks up PrintInfo by dot-matrix type and index. Both calls also take maxX and maxY.
 */
public interface ICacheCodeService {

    /**
     *
     * @param dotMatrixType 点阵码类型
     * @param index 坐标
     * @return 获取当前坐标的所有点阵码信息
     */
    PrintInfo getPrintInfo(RbtDotMatrixType dotMatrixType, Integer index, int maxX, int maxY);

    /**
     *
     * @param dotMatrixType 点阵码类型
     * @param message 打印信息
     */
    void setPrintInfo(RbtDotMatrixType dotMatrixType, PrintInfo message, int maxX, int maxY);
}
