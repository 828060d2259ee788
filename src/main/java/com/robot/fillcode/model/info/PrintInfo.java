/*
 * Holds the print details of one drawn code: where its image file goes, its page and index in the
 * current package, its pixel placement taken from a CodePosinfo, an optional cache file and an
 * error counter. The file name, output path and geometry are worked out from these fields on each
 * call rather than stored.
 */
package com.robot.fillcode.model.info;

import com.robot.fillcode.enums.RbtDotMatrixType;
import com.robot.fillcode.model.CodePosinfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.concurrent.atomic.AtomicInteger;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class PrintInfo implements IPrintImage {

    /**
     * 输出目录
     */
    private String outPath;
    /**
     * 输出文件名称
     */
    private String outFileName;
    /**
     * 当前包内的页编号
     */
    private Integer page;
    /**
     * 当前包内绘制码的编号
     */
    private Integer index;
    /*
     * 获取绘制码的打印信息
     */
    private CodePosinfo codePosinfo;
    /**
     * 机器码的点阵类型
     */
    private RbtDotMatrixType dotMatrixType;
    /**
     * 缓存打印文件
     */
    private String cacheFile;
    /**打印页页码**/
    private Integer pageCode;
    /**
     * 错误计数
     */
    private volatile AtomicInteger errorCount;


    /**
     * 获取绘制文件名
     *
     * @return 输出文件名
     */
    @Override
    public String getFileName() {
        // Joins the three parts with underscores, so name "a", page 3 and index 7 give "a_3_7";
        // null if any part is missing.
        return (this.getOutFileName() != null && this.getPage() != null && this.getIndex() != null)
                ? this.getOutFileName().concat("_").concat(this.getPage().toString()).concat("_").concat(this.getIndex().toString())
                : null;
    }

    @Override
    public int getX() {
        // With no position info, all four geometry values fall back to 0.
        return this.codePosinfo == null ? 0 : this.codePosinfo.getPixel_pos_x();
    }

    @Override
    public int getY() {
        return this.codePosinfo == null ? 0 : this.codePosinfo.getPixel_pos_y();
    }

    @Override
    public int getWidth() {
        return this.codePosinfo == null ? 0 : this.codePosinfo.getPixel_width();
    }

    @Override
    public int getHeight() {
        return this.codePosinfo == null ? 0 : this.codePosinfo.getPixel_height();
    }

    @Override
    public int compareTo(IPrintInfo o) {
        // Every pair compares equal, so sorting leaves the order unchanged.
        return 0;
    }

    @Override
    public String getOutFile() {
        // A set cache file wins; otherwise outPath is joined directly to the file name plus
        // ".tif", so outPath must end with its own separator and all name parts must be set.
        return isCache() ? this.cacheFile : this.getOutPath().concat(this.getFileName()).concat(".tif");
    }

    @Override
    public boolean isCache() {
        return cacheFile != null;
    }

    @Override
    public int getErrorCount() {
        // Reads 0 until the first increment creates the counter.
        return errorCount != null ? errorCount.get() : 0;
    }

    @Override
    public void errorIncrement() {
        // The counter is created lazily under the instance lock, checked twice so that racing
        // threads share one counter; volatile makes the new counter visible to them.
        if (errorCount == null) {
            synchronized (this) {
                if (errorCount == null)
                    errorCount = new AtomicInteger();
            }
        }
        errorCount.getAndIncrement();
    }
}
