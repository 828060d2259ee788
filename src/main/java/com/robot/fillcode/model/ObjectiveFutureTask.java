/*
 * Carries a result flag, exception and print info alongside the FutureTask whose ObjectiveDequeRes
 * a caller can wait on.
 */
package com.robot.fillcode.model;

import java.util.concurrent.FutureTask;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObjectiveFutureTask implements IDequeRes {

  private boolean result;

  private Exception exception;

  private IPrintInfo info;

  private FutureTask<ObjectiveDequeRes> objectiveRes;
  
}
