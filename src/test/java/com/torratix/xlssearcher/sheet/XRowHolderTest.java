/*
 * Checks that a bold cell is measured in the bold face even after regular text has been laid out
 * with the shared XRowHolder.textPaint. A regular row is bound to a canvas first, then the header
 * row. The header's text layout width must then match a bold measure of the same text.
 */
package com.torratix.xlssearcher.sheet;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.torratix.xlssearcher.Books;
import com.torratix.xlssearcher.Device;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class XRowHolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void boldTextBuiltAfterRegularTextIsMeasuredBold() throws Exception {
        Device.boot(false);
        // DP is set to 1 before the adapter is built.
        SStore.DP = 1;
        Sheet sheet = Workbook.getWorkbook(Books.write(folder.newFile("team.xls"), 0)).getSheet(0);
        XAdapter adapter = new XAdapter(sheet, sheet.getRows(), () -> false);
        XSheetView.endAreaX = Integer.MAX_VALUE;
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        // Anna's row, in the regular face, then the bold "Sales team" header over it
        new XRowHolder(adapter, 1).bindModel(canvas, adapter, 0);
        new XRowHolder(adapter, 0).bindModel(canvas, adapter, 0);
        // The expected width comes from a copy of the shared paint with only the face changed. The
        // tolerance of half a pixel allows for rounding in the layout's line width.
        TextPaint bold = new TextPaint(XRowHolder.textPaint);
        bold.setTypeface(Typeface.DEFAULT_BOLD);
        // The header's layout is reached through mergedRowCells, so this assert depends on that
        // cell being merged in the generated book.
        assertEquals(bold.measureText("Sales team"), adapter.mergedRowCells.get(0).xCell.layout.getLineWidth(0), 0.5f);
    }
}
