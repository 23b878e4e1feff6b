/*
 * Recreates MainActivity, as a rotation would, at three points: while a workbook written by
 * Books.write(…, 2100) is loading, after a scroll, and during a search. The progress bar must
 * survive the first recreation and then hide. The table fragment and XSheetView.currY must survive
 * the second. After the third, the search text, filter mode and filtered rows must come back, and
 * clearing the search must restore the scroll position.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.torratix.xlssearcher.sheet.XSheetView;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecreateTest {
    @Test
    public void rotationKeepsTheProgressBarSearchAndPosition() throws Exception {
        Device.boot(true);
        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "big.xls"), 2100);
        ActivityController<MainActivity> controller = Device.loading(book);
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pbLoading).getVisibility());
        Device.idle(controller.get());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.pbLoading).getVisibility());

        // Sends a scroll to y = 400 through the store, without touching the view.
        SStore.getInstance().dispatch("action_scroll", new Point(0, 400));
        Device.idle(controller.get());
        controller.recreate();
        Device.idle(controller.get());
        assertEquals(R.id.tableFragment, MNavUtils.getFragmentId(controller.get()));
        assertEquals(400, XSheetView.currY);

        controller.get().searchTool.setText("berlin");
        Device.idle(controller.get());
        controller.recreate();
        Device.idle(controller.get());
        assertEquals("berlin", controller.get().searchTool.getText().toString());
        assertTrue(SStore.filterMode);
        // Four rows: the two Berlin rows, each with its team's header row.
        assertEquals(4, SStore.getInstance().getAdapter().getItemCount());
        controller.get().searchTool.setText("");
        Device.idle(controller.get());
        assertEquals(400, XSheetView.currY);
    }
}
