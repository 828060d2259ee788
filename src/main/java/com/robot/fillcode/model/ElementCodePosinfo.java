/*
 * Lombok-built mutable holder tying a drawn code's pixel rectangle to a page id held as a long;
 * all fields start at 0.
 */
package com.robot.fillcode.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 虚拟码在元素上的绘制位置
 */
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ElementCodePosinfo {
    /**
     * 当前Page的orgId，即矢量层的item id
     */
    public long page = 0;
    public int pixel_pos_x = 0;
    public int pixel_pos_y = 0;
    public int pixel_width = 0;
    public int pixel_height = 0;
}
