/*
 * Tests the recent-files list in MainActivity. With no entries, the picker and explorer rows must
 * start their activities. Two workbooks are then opened by VIEW intents, with a back step after
 * each, so both get listed. The test then checks the row text, search filtering, the sort popup
 * and its saved choice across a relaunch, and a swipe that deletes a row. Last, a tap on the
 * remaining row must open its workbook in the table fragment.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torratix.xlssearcher.fileexplorer.FileExplorerActivity;
import com.torratix.xlssearcher.filepicker.FilePickerActivity;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecentListTest {
    /**
     * Text of the TextView with the given id inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openedFilesAreListedFilteredSortedDeletedAndOpened() throws Exception {
        Device.boot(true);
        File dir = AppContext.getInstance().getFilesDir();
        File alpha = Books.write(new File(dir, "docs/alpha.xls"), 0);
        File beta = Books.write(new File(dir, "work/Beta.xls"), 0);
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();

        // An empty list offers the picker and the explorer
        activity.findViewById(R.id.pickerLL).performClick();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // explorer's start.
        assertEquals(FilePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.explorerLL).performClick();
        assertEquals(FileExplorerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        for (File book : new File[]{alpha, beta}) {
            Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
            // Going back and idling after each open lets the list take in the book before the next
            // one is delivered.
            activity.onBackPressed();
            Device.idle(activity);
        }
        RecyclerView list = activity.findViewById(R.id.rvMain);
        // alpha.xls comes before Beta.xls here, which plain char order would not give, since 'B'
        // (66) sorts before 'a' (97).
        assertEquals("alpha.xls Beta.xls", Device.rowNames(list));
        // Once the list has entries, the picker row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pickerLL).getVisibility());
        View first = list.getChildAt(0);
        assertEquals(alpha.getParent(), text(first, R.id.tvRowParent));
        assertTrue(text(first, R.id.tvRowInfo).startsWith("Last access: "));

        // "wor" is not in either file name, only in Beta's folder "work", so the filter matches
        // the parent path too.
        activity.searchTool.setText("wor");
        Device.idle(activity);
        assertEquals("Beta.xls", Device.rowNames(list));
        activity.searchTool.setText("");
        Device.idle(activity);

        // Name Z-A, kept for the next start of the app
        activity.findViewById(R.id.action_sort).performClick();
        LinearLayout orders = shadowOf(AppContext.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        // Four sort orders are offered, and the one at index 1 gives Name Z-A.
        assertEquals(4, orders.getChildCount());
        orders.getChildAt(1).performClick();
        Device.idle(activity);
        assertEquals("Beta.xls alpha.xls", Device.rowNames(list));
        // The choice is stored under the recent_sort preference.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("recent_sort", 0));
        // Resetting the static field means the relaunched activity can only get Z-A back from the
        // preference.
        SStore.recentSortType = 0;
        // show_last_doc is turned off before the relaunch, so the new activity shows the list
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_last_doc", false).apply();
        controller.pause().stop().destroy();
        controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        list = activity.findViewById(R.id.rvMain);
        assertEquals("Beta.xls alpha.xls", Device.rowNames(list));

        // A swipe to the right deletes Beta.xls
        View row = list.getChildAt(0);
        // y is the vertical centre of the first row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x = 10 and crosses the list's full width in ten moves, 10 ms
        // apart, lifting at 120 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        // One second of looper time lets the swipe animation end before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.idle(activity);
        assertEquals("alpha.xls", Device.rowNames(list));

        list.getChildAt(0).performClick();
        Device.idle(activity);
        // A tap on a row shows the table fragment with that row's workbook.
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(activity));
        assertEquals(Uri.fromFile(alpha), SStore.getInstance().workbookUri);
    }
}
