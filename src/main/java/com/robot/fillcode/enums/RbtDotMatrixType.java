/*
 * Pairs each dot-matrix type with an integer code from 1 to 3 and converts codes back to
 * constants.
 */
package com.robot.fillcode.enums;

public enum RbtDotMatrixType {

    OID3S(1),

    OID4_12(2),

    OID4_16(3)
    ;

    private Integer type;

    RbtDotMatrixType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Scans values() comparing with equals, so a null or unknown code such as 4 returns null.
     */
    public static RbtDotMatrixType toEnum(Integer type){

        if (type == null) {
            return null;
        }

        for (RbtDotMatrixType dmt : RbtDotMatrixType.values()) {

            if (dmt.getType().equals(type)) {
                return dmt;
            }
        }

        return null;
    }

    public static boolean valid(Integer type){
        return toEnum(type) != null;
    }
}
