/*
 * Robolectric test of opening workbooks that come from outside the app. The system picker's result
 * for a primary-storage document resolves to the file's own URI, while another app's content URI
 * is kept as is, with a warning. The drawer header's current-file button stays on the recent list
 * until a workbook is open, and afterwards reopens it at the sheet shown last. With no file
 * manager installed, the picker action only shows a toast.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenElsewhereTest {
    @Test
    public void workbooksOpenFromOtherAppsAndTheDrawerReopensTheCurrentOne() throws Exception {
        Device.boot(true);
        // The book sits in external storage's Docs folder, so the document ID
        // "primary:Docs/team.xls" below maps to it.
        File book = Books.write(new File(Environment.getExternalStorageDirectory(), "Docs/team.xls"), 0);
        // The manifest offers the app for workbooks, by type or by name
        for (Intent view : new Intent[]{new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://a.b/1"), "application/vnd.ms-excel"),
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))}) {
            // The first match must be MainActivity, both for a typed content URI and for a file
            // URI without a type.
            List<ResolveInfo> viewers = AppContext.getInstance().getPackageManager().queryIntentActivities(view, 0);
            assertEquals(MainActivity.class.getName(), viewers.get(0).activityInfo.name);
        }
        ActivityController<MainActivity> controller = Device.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        View currentFile = nav.getHeaderView(0).findViewById(R.id.btnCurrentFile);
        // Nothing has been opened yet, so the button leaves the recent list in place.
        currentFile.performClick();
        Device.idle(activity);
        assertEquals(R.id.recentFragment, MNavUtils.getFragmentId(activity));

        nav.getMenu().performIdentifierAction(R.id.nav_saf, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/vnd.ms-excel", picker.intent.getType());
        // Request code 4 is the one under which the main screen expects the picker's result.
        assertEquals(4, picker.requestCode);
        // The device's document provider for its primary storage: its documents map to files
        String documents = Device.addDocumentsProvider();
        Uri document = DocumentsContract.buildDocumentUri(documents, "primary:Docs/team.xls");
        Device.returnResult(controller, picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(activity));
        // The document URI was turned into the file URI of the same book.
        assertEquals(Uri.fromFile(book), SStore.getInstance().workbookUri);

        // Back on the recent list, the header's button reopens the workbook at the sheet shown last
        activity.findViewById(R.id.action_sheets).performClick();
        LinearLayout sheets = shadowOf(AppContext.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        // Index 1 is the second sheet, Stock, which the header later reports with its 3 rows.
        sheets.getChildAt(1).performClick();
        Device.idle(activity);
        // Back from the table returns to the recent list before the button is pressed again.
        activity.onBackPressed();
        Device.idle(activity);
        currentFile.performClick();
        Device.idle(activity);
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(activity));
        assertEquals("Stock: 3 rows", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvCurrentFileRowCount)).getText().toString());

        // Another app's content stays a content URI, with a warning
        Uri content = Device.addOtherAppProvider(book);
        Device.returnResult(controller, picker.intent, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(content, SStore.getInstance().workbookUri);
        // The snackbar text begins with the URI it warns about.
        assertTrue(((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString().startsWith(content.toString()));

        // checkActivities(true) makes starting an activity that no app handles fail, as on a
        // device with no file manager.
        shadowOf(AppContext.getInstance()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_saf, 0);
        assertEquals("No file manager app is installed", ShadowToast.getTextOfLatestToast());
    }
}
