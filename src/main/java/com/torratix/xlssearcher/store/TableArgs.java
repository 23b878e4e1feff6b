package com.torratix.xlssearcher.store;

import android.net.Uri;

public class TableArgs {
  /**
   * Хранит инфу об текущей открытой книге, т.е. Uri открытой книги и номер текущей страницы.
   */
  public Uri uri;
  public int sheetIndex;

  /**
   * uri must be non-null for toString(). An opaque Uri has no path and prints "null".
   */
  public TableArgs(Uri uri, int sheetIndex) {
    this.uri = uri;
    this.sheetIndex = sheetIndex;
  }

  @Override
  public String toString() {
    return "TableArgs{" +
      "path=" + uri.getPath() +
      ", sheetIndex=" + sheetIndex +
      '}';
  }
}
