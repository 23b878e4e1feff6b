/*
 * Holds an XCell with its row and column numbers and its left, top and right edges copied from a
 * Rect. The bottom edge is supplied on its own.
 */
package com.torratix.xlssearcher.sheet;

import android.graphics.Rect;

public class MergedRowCell {
  public XCell xCell;
  public int left;
  public int top;
  public int right;
  public int rowNum;
  public int colNum;
  public int cellBottom;

  MergedRowCell(XCell xCell, Rect cellBounds, int rowNum, int colNum, int cellBottom) {
    this.xCell = xCell;
    this.left = cellBounds.left;
    this.top = cellBounds.top;
    this.right = cellBounds.right;
    this.rowNum = rowNum;
    this.colNum = colNum;
    this.cellBottom = cellBottom;
  }
}
