package com.robot.fillcode.enums;

/**
 * 坐标单位
 */
public enum OID_OBJECT_UNIT_TYPE {
    /**
     * Unlike the other enums here, no numeric code is attached to these constants.
     */
    eOID_ObjectUnitType_Pixel, /* 单位 （px, 像素点）*/
    eOID_ObjectUnitType_MM     /* 单位 (mm, 毫米) */
}
