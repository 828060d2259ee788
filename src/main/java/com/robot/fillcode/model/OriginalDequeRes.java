package com.robot.fillcode.model;

import com.robot.fillcode.model.info.IPrintInfo;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 元素直接进deque（原始）元素对应的处理结果
 */
@Data
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OriginalDequeRes implements IDequeRes {

    /**
     * 处理结果
     */
    private boolean result;
    /**
     * 异常信息
     */
    private Exception exception;
    /**
     * 当前结果对应元素信息
     */
    private IPrintInfo info;
}
