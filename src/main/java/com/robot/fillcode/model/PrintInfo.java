/*
 * Holds where one printed code image is written and where it sits on the page, exposing both
 * through IPrintInfo. File names are built from outFile, page and index, and pixel bounds are read
 * from codePosinfo.
 */
package com.robot.fillcode.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrintInfo implements IPrintInfo {
    private String outPath; // 输出目录
    private String outFile; // 输出文件名，不含后缀名
    private Integer page; // 第几页
    private Integer index; // 索引号
    private CodePosinfo codePosinfo; // 位置信息

    @Override
    public String getFileName() {
        // Returns null unless all three parts are set; for example outFile "a", page 2, index 5
        // gives "a_2_5".
        return (getOutFile() != null && getPage() != null && getIndex() != null) ? getOutFile().concat(
                "_").concat(getPage().toString()).concat("_").concat(getIndex().toString()) : null;
    }

    @Override
    public int getX() {
        // With no position info attached, all four bounds read as 0.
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
        // Orders by index only; a null index on either side or another IPrintInfo implementation
        // counts as equal.
        if (index != null && o instanceof PrintInfo && ((PrintInfo) o).getIndex() != null) {
            return index.compareTo(((PrintInfo) o).getIndex());
        }

        return 0;
    }

    @Override
    public String getPngFile() {
        // outPath is joined with no separator, so it must end with one; a null outPath or file
        // name makes this throw NullPointerException.
        return this.getOutPath()
                .concat(this.getFileName())
                .concat(".png");
    }

    @Override
    public String getTifFile() {
        // Same rule as the PNG path, with a ".tif" suffix.
        return this.getOutPath()
                .concat(this.getFileName())
                .concat(".tif");
    }
}
