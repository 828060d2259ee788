/*
 * Result of one conversion: success flag, any exception and the print info; ordering delegates to
 * the info's compareTo and treats the two as equal when either info is null.
 */
package com.robot.fillcode.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObjectiveDequeRes implements IDequeRes, Comparable<ObjectiveDequeRes> {

  private boolean result;

  private Exception exception;

  private IPrintInfo info;

  @Override
  public int compareTo(ObjectiveDequeRes o) {
    if (info != null && o.getInfo() != null) {
      return info.compareTo(o.getInfo());
    }
    return 0;
  }
  
}
