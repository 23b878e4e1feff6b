/*
 * Robolectric test of the in-app file explorer, started from the main screen's drawer. It begins
 * at the list of storage roots, browses into folders and back out, and keeps its folder when
 * recreated. It returns a chosen workbook, which the main screen then opens in the table.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.torratix.xlssearcher.fileexplorer.FileExplorerActivity;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * Device.idle runs first, so the list shows the folder that the last tap led to.
     */
    private static String rows(FileExplorerActivity explorer) {
        Device.idle(explorer);
        return Device.rowNames(explorer.findViewById(R.id.rvMain));
    }

    /**
     * Row positions include the leading "/" and "../" rows; in "/ Android docs Zeta A.xls b.xls",
     * index 2 is docs.
     */
    private static void tap(FileExplorerActivity explorer, int row) {
        ((RecyclerView) explorer.findViewById(R.id.rvMain)).getChildAt(row).performClick();
    }

    private static String subtitle(FileExplorerActivity explorer) {
        return ((TextView) explorer.findViewById(R.id.tvSubtitle)).getText().toString();
    }

    @Test
    public void explorerBrowsesFoldersAndOpensAWorkbook() throws Exception {
        Device.boot(true);
        File root = Device.storage();
        Books.write(new File(root, "b.xls"), 0);
        Books.write(new File(root, "A.xls"), 0);
        Books.write(new File(root, "docs/c.xls"), 0);
        assertTrue(new File(root, "Zeta").mkdir());
        // notes.txt is absent from the rows below, which list only folders and workbooks.
        assertTrue(new File(root, "notes.txt").createNewFile());
        MainActivity main = Device.start(new Intent(Intent.ACTION_MAIN));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_explore, 0);
        // The explorer is built from the intent that the main screen started for a result, as the
        // system would start it.
        ActivityController<FileExplorerActivity> controller = Robolectric.buildActivity(FileExplorerActivity.class,
            shadowOf(main).getNextStartedActivityForResult().intent).setup();
        FileExplorerActivity explorer = controller.get();

        assertEquals(root.getPath(), rows(explorer));
        assertEquals("Storage", subtitle(explorer));
        tap(explorer, 0);
        // Folders first, then workbooks, names case-insensitive
        assertEquals("/ Android docs Zeta A.xls b.xls", rows(explorer));
        assertEquals(root.getPath(), subtitle(explorer));
        tap(explorer, 2);
        assertEquals("/ ../ c.xls", rows(explorer));

        // Recreation checks that the current folder survives a configuration change.
        controller.recreate();
        explorer = controller.get();
        assertEquals("/ ../ c.xls", rows(explorer));
        assertEquals(new File(root, "docs").getPath(), subtitle(explorer));

        tap(explorer, 1);
        assertEquals("/ Android docs Zeta A.xls b.xls", rows(explorer));
        // The home action returns to the list of storage roots from any folder.
        shadowOf(explorer).clickMenuItem(R.id.action_menu_home);
        assertEquals(root.getPath(), rows(explorer));
        tap(explorer, 0);
        rows(explorer);
        // Index 4 is A.xls; choosing a workbook finishes the explorer.
        tap(explorer, 4);
        assertTrue(explorer.isFinishing());
        // The main screen then handles the returned result and shows the table for that file's
        // URI.
        Device.idle(main);
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(main));
        assertEquals(Uri.fromFile(new File(root, "A.xls")), SStore.getInstance().workbookUri);
        // The up button leads to the main screen
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(explorer));
    }
}
