/*
 * Per-row data worked out before drawing: the row height, fill colours per column, normalized cell
 * text, and indexes into the sheet's merged ranges for this row; getMergedCount treats a null list
 * as zero.
 */
package com.torratix.xlssearcher.sheet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public class XRow {
    public int height;
    public int[] bgColors;
    public String[] normalizedValues;
    public @Nullable List<Integer> merged;

    public int getMergedCount() {
		return merged != null ? merged.size() : 0;
	}

	@NonNull @Override public String toString() {
		return "XRow{" +
				"height=" + height +
				", normalizedValues=" + Arrays.toString(normalizedValues) +
				", merged=" + merged +
				'}';
	}
}
