/*
 * Lombok-built mutable holder for where a code is drawn on a layer: its start coordinates plus a
 * pixel rectangle.
 */
package com.robot.fillcode.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 虚拟码在当前图层上的绘制位置
 */
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CodePosinfo {
    /**
     * 当前虚拟码的起始x坐标
     */
    public int code_start_x = 0;
    /**
     * 当前虚拟码的起始y坐标
     */
    public int code_start_y = 0;
    /**
     * Pixel rectangle of the drawing; every field starts at 0.
     */
    public int pixel_pos_x = 0;
    public int pixel_pos_y = 0;
    public int pixel_width = 0;
    public int pixel_height = 0;
}
