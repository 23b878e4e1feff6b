/*
 * Tests the storage scan in FilePickerActivity, started from MainActivity's drawer. The test first
 * refuses, then grants, read access to storage. It scans an empty storage root, then one holding
 * several files. It checks which workbooks are listed and what their rows show, and copies the
 * list into the recent files through a dialog and then a snackbar. It also checks the saved sort
 * order, and that picking a row finishes the picker and opens the workbook in MainActivity's table
 * fragment.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.torratix.searchtool.SearchTool;
import com.torratix.xlssearcher.database.RecentWorker;
import com.torratix.xlssearcher.filepicker.FilePickerActivity;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** What the widget does when the user pulls the list down. */
    private static void pull(FilePickerActivity picker) {
        // Sets the spinner running and calls the listener from the widget's private mListener
        // field by reflection, which triggers the refresh without a touch gesture.
        SwipeRefreshLayout refresh = picker.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Device.idle(picker);
    }

    @Test
    public void scanFindsWorkbooksOnStorageFiltersSortsCopiesAndOpens() throws Exception {
        Device.boot(false);
        File root = Device.storage();
        MainActivity main = Device.start(new Intent(Intent.ACTION_MAIN));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_scan, 0);
        // Builds the picker from the intent that MainActivity started for a result.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
            shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Device.idle(picker);

        // Refusing storage stops the spinner
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        SwipeRefreshLayout refresh = picker.findViewById(R.id.refresh_layout);
        // The spinner is set running first, so the assertion shows the denial is what stops it.
        refresh.setRefreshing(true);
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(refresh.isRefreshing());

        shadowOf(AppContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pull(picker);
        // A scan that finds no workbook shows the dlg_nofiles dialog.
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("dlg_nofiles"));

        // Of these five files, the one under a dot name, the one under Android and the .txt file
        // must be left out, so only deep.xls and Report.xls are listed.
        Books.write(new File(root, "a/Report.xls"), 0);
        Books.write(new File(root, "a/b/deep.xls"), 0);
        Books.write(new File(root, "a/.hidden.xls"), 0);
        Books.write(new File(root, "Android/skip.xls"), 0);
        assertTrue(new File(root, "a/notes.txt").createNewFile());
        pull(picker);
        RecyclerView list = picker.findViewById(R.id.rvMain);
        // deep.xls before Report.xls again needs an order that ignores case, since 'R' (82) sorts
        // before 'd' (100).
        assertEquals("deep.xls Report.xls", Device.rowNames(list));
        View deep = list.getChildAt(0);
        assertEquals(new File(root, "a/b").getPath(), ((TextView) deep.findViewById(R.id.tvRowParent)).getText().toString());
        // The info line shows the modified time and a size of 10 to 19 Kb, matched by "1\d Kb".
        assertTrue(((TextView) deep.findViewById(R.id.tvRowInfo)).getText().toString().matches("Modified: .*; 1\\d Kb"));

        // The recent list is empty: the dialog offers to copy the list there
        Device.pressOk(picker, "dlg_copy_confirm");
        // Confirming copies both listed books, giving a recent count of 2.
        assertEquals(2, RecentWorker.recentCount);

        SearchTool search = picker.findViewById(R.id.searchTool);
        search.setText("rep");
        Device.idle(picker);
        assertEquals("Report.xls", Device.rowNames(list));
        // With only Report.xls shown, the copy drops the recent count from 2 to 1, so the recent
        // list ends up holding just the rows shown.
        shadowOf(picker).clickMenuItem(R.id.actionCopy);
        Device.pressOk(picker, "dlg_copy_confirm");
        assertEquals(1, RecentWorker.recentCount);
        search.setText("");

        // The recent list is not empty now: a snackbar offers the copy
        pull(picker);
        picker.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Device.idle(picker);
        assertEquals(2, RecentWorker.recentCount);

        picker.findViewById(R.id.action_sort).performClick();
        LinearLayout orders = shadowOf(AppContext.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        orders.getChildAt(1).performClick();
        Device.idle(picker);
        assertEquals("Report.xls deep.xls", Device.rowNames(list));
        // The Z-A order is kept both in the static pickerSortType and in the picker_sort
        // preference.
        assertEquals(1, SStore.pickerSortType);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(picker).getInt("picker_sort", 0));

        list.getChildAt(0).performClick();
        // Picking a row finishes the picker; idling MainActivity then lets it open the workbook.
        assertTrue(picker.isFinishing());
        Device.idle(main);
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(main));
        assertEquals(Uri.fromFile(new File(root, "a/Report.xls")), SStore.getInstance().workbookUri);
    }
}
