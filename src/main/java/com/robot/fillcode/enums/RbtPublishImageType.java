/*
 * Pairs each publish image type with an integer code from 0 to 5 and converts stored codes back to
 * constants; valid reports whether such a conversion succeeds.
 */
package com.robot.fillcode.enums;

/**
 * 发布图片类型
 */
public enum RbtPublishImageType {
    RBT_PRINT_PUBLISH_IMAGE(0),
    /**
     * 发布矢量图
     */
    RBT_PRINT_VECTOR_IMAGE(1),
    /**
     * 发布背景矢量图
     */
    RBT_PRINT_BG_VECTOR_IMAGE(2),
    /**
     * 发布背景位图（印刷）
     */
    RBT_PRINT_PUBLISH_BG_IMAGE_FOR_PRINTER(3),
    /**
     * 发布背景位图（印厂）
     */
    RBT_PRINT_PUBLISH_BG_IMAGE_FOR_PRINTING_HOUSE(4),
    /**
     * 发布所有类型背景图片
     */
    RBT_PRINT_All_PUBLISH_BG_IMAGES(5)
    ;

    private Integer type;

    RbtPublishImageType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Compares boxed codes with equals in a linear scan, so a null argument or an unknown code
     * such as 6 yields null rather than an exception.
     */
    public static RbtPublishImageType toEnum(Integer type){

        if (type == null) {
            return null;
        }

        for (RbtPublishImageType publishImageType : RbtPublishImageType.values()) {

            if (publishImageType.getType().equals(type)) {
                return publishImageType;
            }
        }

        return null;
    }

    /**
     * True only when toEnum finds a matching constant.
     */
    public static boolean valid(Integer type){
        return toEnum(type) != null;
    }
}
