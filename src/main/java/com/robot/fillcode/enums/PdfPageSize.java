package com.robot.fillcode.enums;

/**
 * pdf page size
 */
public enum PdfPageSize {
    /**
     * Only these two sizes exist, with no numeric code attached.
     */
    A3,
    A4
}
