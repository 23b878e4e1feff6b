package com.torratix.xlssearcher.store;

/**
 * Данные о коротком или длинном клике в таблице
 */
public class ClickInfo {
  public float x, y;
  public int index;
  public boolean isLong;

  /**
   * Fields are public and mutable, and the object is passed to observers as is.
   */
  public ClickInfo(float x, float y, int index, boolean isLong) {
    this.x = x; this.y = y;
    this.index = index;
    this.isLong = isLong;
  }
}
