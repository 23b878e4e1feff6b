/*
 * Tests search on a sheet. The test drags the sheet 300 pixels, types words into the search tool,
 * and reads the row indexes XAdapter lists; it then long-presses and taps rows through XSheetView.
 * It checks that matches keep their header rows above them, and that words joined with & narrow
 * the match whatever their case and spacing. It also checks the popup with a row's cells, that
 * clearing the search restores the scroll, and that a tap leaves the search and scrolls to the row
 * tapped.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torratix.xlssearcher.sheet.XSheetView;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The index field of each listed item, separated by spaces.
     */
    private static String rows(XAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.append(adapter.getItem(i).index).append(' ');
        return rows.toString().trim();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger on the listed row at position item, held for holdMillis, then lifted. */
    private static void press(XSheetView sheet, XAdapter adapter, int item, long holdMillis) {
        // The row's top on the sheet (fixed offset plus item offset), 5 px inside it.
        float y = adapter.offsetFixedY + adapter.getItem(item).offset + 5;
        long t = SystemClock.uptimeMillis();
        touch(sheet, t, MotionEvent.ACTION_DOWN, 50, y);
        // Advancing the main looper by holdMillis between down and up makes 1000 ms a long press
        // and 0 ms a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        touch(sheet, t, MotionEvent.ACTION_UP, 50, y);
    }

    @Test
    public void wordsFilterRowsUnderTheirHeadersAndATapJumpsToTheRow() throws Exception {
        Device.boot(true);
        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "team.xls"), 300);
        MainActivity activity = Device.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        XSheetView sheet = activity.findViewById(R.id.xrView);
        XAdapter adapter = SStore.getInstance().getAdapter();

        // drag the sheet up by 300 pixels
        long t = SystemClock.uptimeMillis();
        touch(sheet, t, MotionEvent.ACTION_DOWN, 100, 400);
        // Fifteen moves of 20 px from y = 400 down to 100 add up to the 300-pixel drag.
        for (int y = 380; y >= 100; y -= 20) touch(sheet, t, MotionEvent.ACTION_MOVE, 100, y);
        touch(sheet, t, MotionEvent.ACTION_UP, 100, 100);
        Device.idle(activity);
        assertEquals(300, XSheetView.currY);

        activity.searchTool.setText("Berlin");
        Device.idle(activity);
        assertTrue(SStore.filterMode);
        // Both Berlin rows, each below its team's header row
        assertEquals("0 1 4 5", rows(adapter));
        activity.searchTool.setText("& berlin  ANNA");
        Device.idle(activity);
        // Both words must match, which leaves Anna's row 1 under header 0.
        assertEquals("0 1", rows(adapter));

        // A long press on Anna's row shows its contents
        press(sheet, adapter, 1, 1000);
        Device.idle(activity);
        PopupWindow popup = shadowOf(AppContext.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The title numbers rows from 1, so index 1 shows as Row #2.
        assertEquals("Row #2 content", ((TextView) popup.getContentView().findViewById(R.id.tvPopupTitle)).getText().toString());
        LinearLayout cells = popup.getContentView().findViewById(R.id.tracks);
        assertEquals("Berlin", ((TextView) cells.getChildAt(1)).getText().toString());
        popup.dismiss();

        activity.searchTool.setText("");
        Device.idle(activity);
        // Leaving the search returns to where the sheet was
        assertEquals(300, XSheetView.currY);

        activity.searchTool.setText("olsen");
        Device.idle(activity);
        // Header 4 and Dmitri's row 5.
        assertEquals("4 5", rows(adapter));
        // A tap on Dmitri's row leaves the search and shows that row at the top of the sheet
        press(sheet, adapter, 1, 0);
        Device.idle(activity);
        assertFalse(SStore.filterMode);
        assertEquals("", activity.searchTool.getText().toString());
        // 307 items means the full sheet is listed again.
        assertEquals(307, adapter.getItemCount());
        // The offset becomes the adapter's position for index 5, so that row is at the top.
        assertEquals(adapter.getPositionByIndex(5), XSheetView.currY);
    }
}
