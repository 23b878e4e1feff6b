/*
 * Drives the sheets popup of MainActivity under Robolectric. A workbook from Books.write is opened
 * through an ACTION_VIEW intent, and the first sheet is scrolled through the store's action_scroll
 * dispatch. The test then picks the second sheet and goes back to the first. Picking a sheet must
 * set SStore.sheetIndex, the adapter's row count, the sheet_index preference and the drawer
 * header, and each sheet must keep its own vertical scroll position.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.torratix.xlssearcher.sheet.XSheetView;
import com.torratix.xlssearcher.store.SStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /**
     * Opens the popup from the toolbar action and clicks the row at the given index. The check
     * that child 1 reads Stock ties index 1 to the second sheet before anything is clicked, and
     * the activity is idled before the caller asserts.
     */
    static void pickSheet(MainActivity activity, int index) {
        activity.findViewById(R.id.action_sheets).performClick();
        // The popup is taken as Robolectric's latest popup window, and its list of sheet rows has
        // the id tracks.
        LinearLayout sheets = shadowOf(AppContext.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        assertEquals("Stock", ((TextView) sheets.getChildAt(1).findViewById(R.id.tvRowTitle)).getText().toString());
        sheets.getChildAt(index).performClick();
        Device.idle(activity);
    }

    @Test
    public void sheetsPopupLoadsTheChosenSheetAndKeepsEachSheetsPosition() throws Exception {
        Device.boot(true);
        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "team.xls"), 300);
        MainActivity activity = Device.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        // Scrolls the first sheet down by 250 through the store, so that coming back later shows
        // whether this position was kept.
        SStore.getInstance().dispatch("action_scroll", new Point(0, 250));
        Device.idle(activity);
        assertEquals(250, XSheetView.currY);

        pickSheet(activity, 1);
        assertEquals(1, SStore.getInstance().sheetIndex);
        assertEquals(3, SStore.getInstance().getAdapter().getItemCount());
        // The second sheet starts at the top with its own position, not the first sheet's 250.
        assertEquals(0, XSheetView.currY);
        // The chosen index is also written to the default shared preferences under sheet_index.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sheet_index", 0));
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Stock: 3 rows", ((TextView) header.findViewById(R.id.tvCurrentFileRowCount)).getText().toString());

        pickSheet(activity, 0);
        assertEquals(0, SStore.getInstance().sheetIndex);
        // Back on the first sheet, its earlier 250 is restored.
        assertEquals(250, XSheetView.currY);
    }
}
