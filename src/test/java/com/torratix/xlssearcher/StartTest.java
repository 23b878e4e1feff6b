/*
 * Starts MainActivity with a plain launch intent and checks the first screen. The toolbar and
 * search field must be visible, the drawer must have seven menu items and a header holding the
 * current file button, and the recent files fragment must be the current navigation destination.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.torratix.xlssearcher.utils.MNavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainScreenShowsToolbarSearchDrawerAndRecentList() {
        Device.boot(true);
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.searchTool.getVisibility());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Any drawer entry that is added or removed changes this count.
        assertEquals(7, nav.getMenu().size());
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.btnCurrentFile));
        assertEquals(R.id.recentFragment, MNavUtils.getFragmentId(activity));
    }
}
