package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.torratix.xlssearcher.filepicker.FilePickerActivity;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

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
        controller.pause().stop().destroy();

        controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dlg_scan_confirm"));
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(activity));
        controller.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_last_doc", false).apply();
        activity = Device.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(R.id.recentFragment, MNavUtils.getFragmentId(activity));
    }
}
