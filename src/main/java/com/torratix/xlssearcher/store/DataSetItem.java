package com.torratix.xlssearcher.store;

/**
 * One listed row: its number in the sheet and its top in the listed rows.
 */
public class DataSetItem {
  public int index;
  public int offset;

  public DataSetItem(int index, int offset) {
    this.index = index;
    this.offset = offset;
  }
}
