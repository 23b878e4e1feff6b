/*
 * Creates anti-aliased, solid-fill Paint objects of a given colour and stroke width.
 */
package com.torratix.xlssearcher.utils;

import android.graphics.Paint;

public class PaintUtils {
    public static Paint setupFill(int color, float strokeWidth) {
        // Each call makes a new Paint, so one caller's later changes affect no other paint.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }
}
