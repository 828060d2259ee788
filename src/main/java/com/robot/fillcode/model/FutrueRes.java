package com.robot.fillcode.model;

import com.robot.fillcode.model.info.IPrintInfo;

import java.util.concurrent.FutureTask;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 已入队的生成任务及其打印信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FutrueRes {
    /**
     * 打印信息
     */
    private IPrintInfo info;
    /**
     * 生成任务
     */
    private FutureTask<OriginalDequeRes> task;
}
