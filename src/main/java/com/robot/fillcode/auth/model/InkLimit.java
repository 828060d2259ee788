/*
 * Plain data holder, with Lombok-generated accessors, for one limit entry of a member.
 */
package com.robot.fillcode.auth.model;

import lombok.Data;

@Data
public class InkLimit {
    /**
     * 用户id
     **/
    private Integer memberId;

    /**
     * 限制key(如：sdk_page_code_limit)
     **/
    private String limitKey;

    /**
     * 限制Value(如：0-1)
     **/
    private String limitValue;
}
