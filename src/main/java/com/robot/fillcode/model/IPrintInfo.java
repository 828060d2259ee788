/*
 * Describes a printable item's output paths and pixel rectangle, and makes items comparable for
 * sorting.
 */
package com.robot.fillcode.model;

public interface IPrintInfo extends Comparable<IPrintInfo> {
  
  String getOutPath();
  
  String getOutFile();

  String getFileName();

  String getPngFile();

  String getTifFile();

  int getX();

  int getY();

  int getWidth();

  int getHeight();
}
