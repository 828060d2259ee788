/*
 * Checks the integer codes of the two enums: toEnum gives the constant for a known code and null
 * for an unknown code or null, and valid agrees, e.g. 2 maps to OID4_12 while 0 and 4 are not
 * dot-matrix codes.
 */
package com.robot.fillcode.enums;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TypeCodesTest {

    @Test
    void codesMapToConstants() {
        assertEquals(RbtDotMatrixType.OID4_12, RbtDotMatrixType.toEnum(2));
        assertTrue(RbtDotMatrixType.valid(3));
        assertNull(RbtDotMatrixType.toEnum(0));
        assertNull(RbtDotMatrixType.toEnum(null));
        assertFalse(RbtDotMatrixType.valid(4));
        assertEquals(RbtPublishImageType.RBT_PRINT_PUBLISH_BG_IMAGE_FOR_PRINTER, RbtPublishImageType.toEnum(3));
        assertTrue(RbtPublishImageType.valid(0));
        assertNull(RbtPublishImageType.toEnum(null));
        assertFalse(RbtPublishImageType.valid(6));
    }
}
