/*
 * Tests that a change made in SettingsActivity reaches MainActivity. With a search for berlin
 * showing four rows, the test opens settings from the drawer, clicks the first item, closes
 * settings and hands MainActivity a cancelled result. AppContext.showHeaders must then be false,
 * and the search must rerun to show the two Berlin rows without their headers.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.torratix.xlssearcher.settings.SettingsActivity;
import com.torratix.xlssearcher.settings.SettingsFragment;
import com.torratix.xlssearcher.store.SStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void changedShowHeadersReachesTheAppAndReRunsTheSearch() throws Exception {
        Device.boot(true);
        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "team.xls"), 0);
        ActivityController<MainActivity> main = Device.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        MainActivity activity = main.get();
        activity.searchTool.setText("berlin");
        Device.idle(activity);
        // Both Berlin rows, each below its team's header row
        assertEquals(4, SStore.getInstance().getAdapter().getItemCount());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Builds the settings activity from the intent MainActivity started for a result.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        SettingsFragment fragment = (SettingsFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = fragment.getListView();
        // The settings list holds three items; clicking the first is what must change showHeaders.
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        controller.pause().stop().destroy();

        // The result is cancelled and carries no data, so the checks below show the setting
        // reaches the app without any result extras.
        Device.returnResult(main, settings, Activity.RESULT_CANCELED, null);
        assertFalse(AppContext.showHeaders);
        assertEquals(2, SStore.getInstance().getAdapter().getItemCount());
    }
}
