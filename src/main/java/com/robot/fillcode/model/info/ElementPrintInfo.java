/*
 * Describes the image output for one element on a page. It holds the output path and name, a pixel
 * rectangle read from an ElementCodePosinfo, and a failure counter that is created lazily.
 * getOutFile appends the file name built from name, page and index to outPath and adds a .tif
 * extension.
 */
package com.robot.fillcode.model.info;

import com.robot.fillcode.model.ElementCodePosinfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 元素级别打印信息
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ElementPrintInfo implements IPrintImage {

    private String outPath;

    private String outFileName;

    private Integer page;

    private Integer index;

    private ElementCodePosinfo codePosinfo; //位置

    private volatile AtomicInteger errorCount;  //失败计数器


    @Override
    public String getFileName() {
        // Returns null unless all three parts are set; for example, name "a", page 2 and index 5
        // give "a_2_5".
        if (Objects.nonNull(getOutFileName()) && Objects.nonNull(getPage()) && Objects.nonNull(getIndex()))
            return getOutFileName().concat("_").concat(getPage().toString()).concat("_").concat(getIndex().toString());
        return null;
    }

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
        // No separator is inserted after outPath. If getFileName returns null, concat throws
        // NullPointerException.
        return getOutPath().concat(getFileName()).concat(".tif");
    }

    @Override
    public boolean isCache() {
        return false;
    }

    @Override
    public int getErrorCount() {
        if (errorCount != null)
            return errorCount.get();
        return 0;
    }

    @Override
    public void errorIncrement() {
        // Double-checked locking creates the counter only once when threads race, and the volatile
        // field makes the new counter visible to other threads.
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
