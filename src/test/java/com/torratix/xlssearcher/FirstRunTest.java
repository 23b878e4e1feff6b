/*
 * Robolectric test of what the main screen shows across starts. The first start asks once whether
 * to scan, and OK opens the file picker. After a workbook has been opened, later starts skip the
 * question and reopen the last document at its kept sheet. When show_last_doc is off, a start
 * shows the recent list instead.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.torratix.xlssearcher.filepicker.FilePickerActivity;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Test
    public void firstRunAsksToScanOnceAndLaterStartsReopenTheLastDocument() throws Exception {
        Device.boot(true);
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        Device.pressOk(activity, "dlg_scan_confirm");
        assertEquals(FilePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "last.xls"), 0);
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        // Picking the first workbook's second sheet saves a sheet index of 1 before the one-sheet
        // document opens.
        SheetsTest.pickSheet(activity, 1);
        // the last document has one sheet, so the kept sheet index must be its own
        File notes = new File(book.getParent(), "notes.xls");
        WritableWorkbook oneSheet = Workbook.createWorkbook(notes);
        oneSheet.createSheet("Notes", 0).addCell(new Label(0, 0, "Call Anna"));
        oneSheet.write();
        oneSheet.close();
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));
        // Destroying the activity ends this start, so the next launch is a fresh main screen.
        controller.pause().stop().destroy();

        controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        // The question is not asked again, because the first launch already marked the app as run.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dlg_scan_confirm"));
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(activity));
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header names the one-sheet document's own sheet, so index 1 was not reused for it.
        assertEquals("Notes: 1 rows", ((TextView) header.findViewById(R.id.tvCurrentFileRowCount)).getText().toString());
        controller.pause().stop().destroy();

        // apply() updates the in-memory preferences at once, so the next start already reads the
        // setting as off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_last_doc", false).apply();
        activity = Device.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(R.id.recentFragment, MNavUtils.getFragmentId(activity));
    }
}
