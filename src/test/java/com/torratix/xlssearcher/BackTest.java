/*
 * Robolectric test of the order in which back presses act on the main screen: first it leaves a
 * table whose large workbook is still loading, cancelling the background load; then it closes an
 * open drawer; finally it needs two presses close together to exit.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.torratix.xlssearcher.sheet.WorkbookWorker;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backClosesTheDrawerLeavesTheTableCancellingItsLoadThenExitsOnASecondPress() throws Exception {
        Device.boot(true);
        // The 30000 extra rows make the workbook large enough for the progress bar to show while
        // it loads.
        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "big.xls"), 30000);
        MainActivity activity = Device.loading(book).get();
        View progress = activity.findViewById(R.id.pbLoading);
        activity.onBackPressed();
        Device.idle(activity);
        assertEquals(R.id.recentFragment, MNavUtils.getFragmentId(activity));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // The load's WorkManager state, looked up by WorkbookWorker.uuid, shows that the work
        // itself was cancelled, not merely its progress bar hidden.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(activity).getWorkInfoById(WorkbookWorker.uuid).get().getState());
        assertFalse(SStore.getInstance().isWorkbookWorkRunning);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        Device.idle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        Device.idle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer shut and no table open, the first press only shows the exit hint.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Too late for a second press: it counts as a first one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Within the time allowed, this second press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
