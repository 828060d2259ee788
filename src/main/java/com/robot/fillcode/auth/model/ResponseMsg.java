package com.robot.fillcode.auth.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 鉴权服务响应，code为1表示成功
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ResponseMsg {
    /**
     * 响应码
     */
    private Integer code;
    /**
     * 响应信息
     */
    private String message;
    /**
     * 页码限制
     */
    private InkLimit data;
}
