package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.torratix.xlssearcher.sheet.WorkbookWorker;
import com.torratix.xlssearcher.store.SStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class OpenFailureTest {
    private static WorkInfo.State open(ActivityController<MainActivity> controller, File file) throws Exception {
        Device.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        return WorkManager.getInstance(controller.get()).getWorkInfoById(WorkbookWorker.uuid).get().getState();
    }

    @Test
    public void aFileThatIsNoWorkbookOrIsMissingFailsAndTheAppGoesOn() throws Exception {
        Device.boot(true);
        File dir = AppContext.getInstance().getFilesDir();
        File text = new File(dir, "text.xls");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a workbook");
        }
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(WorkInfo.State.FAILED, open(controller, text));
        assertEquals(WorkInfo.State.FAILED, open(controller, new File(dir, "missing.xls")));
        assertFalse(controller.get().isFinishing());
        File book = Books.write(new File(dir, "team.xls"), 0);
        assertEquals(WorkInfo.State.SUCCEEDED, open(controller, book));
        assertEquals(Uri.fromFile(book), SStore.getInstance().workbookUri);
    }
}
