package com.robot.fillcode.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 出图结果
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrintRes {
    /**
     * 结果 true 成功 false失败
     */
    private boolean result;
    /**
     * 结果信息
     */
    private String message;
    /**
     * 重试后仍失败的点阵位置，按页分组
     */
    private Map<Integer, List<CodePosinfo>> errors;
}
