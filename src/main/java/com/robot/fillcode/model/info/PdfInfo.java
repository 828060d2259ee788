/*
 * Describes one PDF output: the source file, target path and name, a pixel rectangle read from a
 * CodePosinfo, a dot matrix type, a page code and a failure counter that is created lazily.
 * getOutFile joins outPath and outFileName and appends .pdf.
 */
package com.robot.fillcode.model.info;

import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.CodePosinfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 输出目标Pdf文件处理
 */


@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class PdfInfo implements IPrintInfo {
    private String originalFile;
    private String outPath;
    private String outFileName;
    private CodePosinfo codePosinfo;
    private RbtDotMatrixType dotMatrixType;
    private Integer pageCode;

    private volatile AtomicInteger errorCount;

    @Override
    public int getX() {
        // Each pixel getter returns 0 when no position is set.
        return codePosinfo == null ? 0 : codePosinfo.getPixel_pos_x();
    }

    @Override
    public int getY() {
        return codePosinfo == null ? 0 : codePosinfo.getPixel_pos_y();
    }

    @Override
    public int getWidth() {
        return codePosinfo == null ? 0 : codePosinfo.getPixel_width();
    }

    @Override
    public int getHeight() {
        return codePosinfo == null ? 0 : codePosinfo.getPixel_height();
    }

    @Override
    public int compareTo(IPrintInfo o) {
        return 0;
    }

    @Override
    public String getOutFile() {
        // No separator is added, so outPath must end with one; "out/" and "doc" give
        // "out/doc.pdf".
        return outPath.concat(getOutFileName()).concat(".pdf");
    }

    @Override
    public int getErrorCount() {
        if (errorCount != null)
            return errorCount.get();
        return 0;
    }

    @Override
    public void errorIncrement() {
        // Double-checked locking on this object's monitor creates the counter only once, and the
        // volatile field publishes it to other threads.
        if (errorCount == null) {
            synchronized (this) {
                if (errorCount == null) {
                    errorCount = new AtomicInteger();
                }
            }
        }
        errorCount.getAndIncrement();
    }

}
