/*
 * Opens workbooks by delivering VIEW intents to a running MainActivity, then reads the state of
 * the WorkManager job whose id sits in WorkbookWorker.uuid. A valid workbook is opened first, and
 * then a text file and a missing file fail. The test then checks that an error was logged, that
 * the progress bar is hidden and that a retry gets a new job id. The activity must still be
 * running, and the store must keep the first workbook with its sheets still selectable.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.torratix.xlssearcher.sheet.WorkbookWorker;
import com.torratix.xlssearcher.store.SStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OpenFailureTest {
    /**
     * Reads WorkbookWorker.uuid only after the delivery, so it gets the id of the job started for
     * this file and not the earlier one; get() blocks until the WorkInfo is there.
     */
    private static WorkInfo.State open(ActivityController<MainActivity> controller, File file) throws Exception {
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        return WorkManager.getInstance(controller.get()).getWorkInfoById(WorkbookWorker.uuid).get().getState();
    }

    @Test
    public void aFileThatIsNoWorkbookOrIsMissingFailsEndsItsLoadAndTheAppGoesOn() throws Exception {
        Device.boot(true);
        File dir = AppContext.getInstance().getFilesDir();
        File book = Books.write(new File(dir, "team.xls"), 0);
        File text = new File(dir, "text.xls");
        // large enough to show the progress bar while it loads
        try (FileWriter writer = new FileWriter(text)) {
            // 40000 lines of 15 bytes make a 600,000-byte file that still holds no workbook.
            for (int i = 0; i < 40000; i++) writer.write("not a workbook\n");
        }
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(WorkInfo.State.SUCCEEDED, open(controller, book));
        assertEquals(WorkInfo.State.FAILED, open(controller, text));
        // The failure must leave at least one entry under the XLSSearcher log tag and end the load
        // with the progress bar hidden.
        assertFalse(ShadowLog.getLogsForTag("XLSSearcher").isEmpty());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.pbLoading).getVisibility());
        // the same failed file is tried again
        UUID failed = WorkbookWorker.uuid;
        assertEquals(WorkInfo.State.FAILED, open(controller, text));
        // A second attempt on the same file must start a new job, so a failed file is not
        // remembered as failed.
        assertNotEquals(failed, WorkbookWorker.uuid);
        assertEquals(WorkInfo.State.FAILED, open(controller, new File(dir, "missing.xls")));
        assertFalse(controller.get().isFinishing());
        // Failed opens do not replace the workbook from the successful open, and picking its sheet
        // 1 still works.
        assertEquals(Uri.fromFile(book), SStore.getInstance().workbookUri);
        SheetsTest.pickSheet(controller.get(), 1);
        assertEquals(1, SStore.getInstance().sheetIndex);
    }
}
