/*
 * Adds a per-image file name and a cache flag to print info.
 */
package com.robot.fillcode.model.info;

/**
 * 图片处理
 */
public interface IPrintImage extends IPrintInfo {

    String getFileName();

    boolean  isCache();

}
