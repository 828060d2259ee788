/*
 * JNA binding to the native concurrent code-laying library: the module is initialised once with a
 * concurrency ceiling, each job then calls one of the two print entry points, and the module is
 * unloaded at the end. Source and output paths travel as a ByteBuffer plus an explicit length, not
 * a zero-terminated string, so each length argument must match the bytes placed in its buffer.
 * Both print calls return -1 when the module is busy and the job should be retried, and any other
 * negative value as a failure.
 */
package com.robot.fillcode.jna.library;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.nio.ByteBuffer;

/**
 * 多并发铺码动态库(libRbtmulticoncurrencyprint)的JNA绑定。路径以字节缓冲加长度传入，不以0结尾。
 */
public interface RbtmulticoncurrencyprintLibrary extends Library {

    /**
     * JNA resolves the library by name on its search path, which includes jna.library.path, when
     * the interface is first initialised; if no matching library is found, that load throws.
     */
    RbtmulticoncurrencyprintLibrary INSTANCE = Native.load("Rbtmulticoncurrencyprint", RbtmulticoncurrencyprintLibrary.class);

    /**
     * 初始化并发铺码模块
     *
     * @param nMaxConcurrent  最大并发数
     * @param nMemoryMonitor  1 开启内存监控
     * @return 0 成功
     */
    int RbtInitConCurrencyPrintModuleEx(int nMaxConcurrent, int nMemoryMonitor);

    /**
     * 卸载并发铺码模块
     *
     * @return 0 成功
     */
    int RbtUnInitConCurrencyPrintModule();

    /**
     * 按码起始坐标铺码
     *
     * @return 0 成功，-1 繁忙需重试，其他负数失败
     */
    int RbtStartPrintProcessEx(ByteBuffer srcFile, int nSrcFileLen, int nOption1, int nOption2, int nOption3, int nOption4,
                               int nDpi, int nOption5, int nOption6, int nOption7, int nVectorPDFPointType, int nPublishImageType,
                               int nOption8, int nCodeStartX, int nCodeStartY, int nUnitType, int nPosX, int nPosY,
                               int nWidth, int nHeight, int nOption9, ByteBuffer outFile, int nOutFileLen);

    /**
     * 按元素页编号铺码
     *
     * @return 0 成功，-1 繁忙需重试，其他负数失败
     */
    int RbtStartPrintElementCodeEx(ByteBuffer srcFile, int nSrcFileLen, int nOption1, int nOption2, int nOption3, int nOption4,
                                   int nDpi, int nOption5, int nOption6, int nOption7, int nVectorPDFPointType, int nOption8,
                                   int nOption9, NativeLong pageId, int nUnitType, int nPosX, int nPosY,
                                   int nWidth, int nHeight, int nOption10, ByteBuffer outFile, int nOutFileLen);
}
