/*
 * Holds the drawing data for one cell of a row: its span, size, text layout, fill, font and
 * vertical alignment. XRowHolder fills it in and reads it when drawing.
 */
package com.torratix.xlssearcher.sheet;

import android.graphics.Typeface;
import android.text.Layout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class XCell {
	public int rangeCol = 1;
	public int rangeRow = 0;
	public int width = 0;
	public int height = 0;
	public boolean clipped = false;
	public @Nullable Layout layout;
	public int bgColor;
	public Typeface typeface = Typeface.DEFAULT;
	/**
	 * 0 is top, 1 centre, 2 bottom.
	 */
	public int vAlign = 0;
	public int fontSize;

	@NonNull @Override public String toString() {
		return "XCell{" +
			"rangeCol=" + rangeCol +
			", width=" + width +
			'}';
	}
}
