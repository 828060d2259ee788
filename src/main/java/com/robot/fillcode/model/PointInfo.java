/*
 * Lombok data holder: an integer start point plus a double-precision left, top, right and bottom
 * box.
 */
package com.robot.fillcode.model;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class PointInfo {
    public int nStartX;
    public int nStartY;
    public double dbLeft;
    public double dbTop;
    public double dbRight;
    public double dbBottom;
}
