/*
 * Holds one element's output folder, base name, page and index, plus its code position. It builds
 * the name outFile_page_index and the PNG and TIF paths from them. Its pixel rectangle comes from
 * codePosinfo, with 0 used when no position is set.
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
public class ElementPrintInfo implements IPrintInfo {

  /** 输出路径 */
  private String outPath;
  /** 文件名称 */
  private String outFile;
  private Integer page;
  private Integer index;
  
  private ElementCodePosinfo codePosinfo;

  /**
   * 图片名称
   */
  @Override
  public String getFileName() {
    // Null when any part is missing; outFile "doc", page 2 and index 5 give "doc_2_5".
    if (getOutFile() == null || getPage() == null || getIndex() == null) {
      return null;
    }
    return getOutFile().concat("_").concat(getPage().toString()).concat("_").concat(getIndex().toString());
  }

  @Override
  public int getX() {
    // Every geometry getter returns 0 when codePosinfo is null.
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
    // Orders by index. Returns 0 when either index is null or the other object is not an
    // ElementPrintInfo.
    if (index != null && o instanceof ElementPrintInfo && ((ElementPrintInfo) o).getIndex() != null) {
      return index.compareTo(((ElementPrintInfo) o).getIndex());
    }
    return 0;
  }

  @Override
  public String getPngFile() {
    // Joined with no separator, so outPath must end with one: "/tmp/out/" gives
    // "/tmp/out/doc_2_5.png"; a null file name makes concat throw NullPointerException.
    return getOutPath().concat(getFileName()).concat(".png");
  }

  @Override
  public String getTifFile() {
    return getOutPath().concat(getFileName()).concat(".tif");
  }
  
}
