/*
 * Contract for one print output: target file, pixel rectangle and failure counter, comparable to
 * others.
 */
package com.robot.fillcode.model.info;

public interface IPrintInfo extends Comparable<IPrintInfo> {

    String getOutPath();

    String getOutFileName();

    String getOutFile();

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    int getErrorCount();

    void errorIncrement();
}
