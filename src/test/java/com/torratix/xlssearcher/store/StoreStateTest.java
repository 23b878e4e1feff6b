/*
 * Checks that SStore.saveState and restoreState carry the current sheet's scroll position, the
 * zoom, both search texts and the filter mode through a Bundle that has been parcelled and read
 * back. It also checks that restoring from an empty Bundle gives the defaults.
 */
package com.torratix.xlssearcher.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;

import com.torratix.xlssearcher.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreStateTest {
    @Test
    public void stateOutlivesTheProcessAndAnEmptyStateGivesTheDefaults() {
        Device.boot(false);
        SStore store = SStore.getInstance();
        store.sheetIndex = 1;
        // The position is stored under sheet 1, the current sheetIndex.
        store.storeCurrScrollPos(new Point(30, 400));
        SStore.Zoom = 2.5f;
        SStore.xlsQuery = "berlin";
        SStore.recentQuery = "docs";
        SStore.filterMode = true;
        Bundle state = new Bundle();
        store.saveState(state);

        // The system keeps the state as a parcel while the process is gone
        Parcel parcel = Parcel.obtain();
        // Writing fails for values that can't be parcelled, and reading back gives new objects
        // rather than the ones that were put in.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle kept = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Wiping the live state first shows that the values after restore come from the kept
        // bundle.
        store.clearTablePos();
        SStore.Zoom = SStore.PreviousZoom = 1;
        SStore.xlsQuery = SStore.recentQuery = "";
        SStore.filterMode = false;

        store.restoreState(kept);
        assertEquals(new Point(30, 400), store.restoreCurrScrollPos());
        assertEquals(2.5f, SStore.Zoom, 0f);
        // Restoring also sets PreviousZoom to the restored zoom.
        assertEquals(2.5f, SStore.PreviousZoom, 0f);
        assertEquals("berlin", SStore.xlsQuery);
        assertEquals("docs", SStore.recentQuery);
        assertTrue(SStore.filterMode);
        store.sheetIndex = 0;
        // Sheet 0 had no saved position, so it reads as 0,0.
        assertEquals(new Point(0, 0), store.restoreCurrScrollPos());

        store.sheetIndex = 1;
        // An empty bundle drops sheet 1's position as well, and resets the zoom to 1, the query to
        // empty and filter mode to off.
        store.restoreState(new Bundle());
        assertEquals(new Point(0, 0), store.restoreCurrScrollPos());
        assertEquals(1f, SStore.Zoom, 0f);
        assertEquals("", SStore.xlsQuery);
        assertFalse(SStore.filterMode);
    }
}
