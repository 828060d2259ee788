/*
 * Contract for a deque processing outcome: a success flag and any captured exception.
 */
package com.robot.fillcode.model;

/**
 * 元素与{@link com.robot.fillcode.enums.RbtDotMatrixType#OID3S}补码deque对应的结果
 */
public interface IDequeRes {
    void setResult(boolean result);

    boolean isResult();

    void setException(Exception exc);

    Exception getException();
}
