/*
 * Tests the drawer's send and share items. Each one starts a chooser whose EXTRA_INTENT is an
 * ACTION_SEND: an e-mail of type message/rfc822 with the subject XLS Searcher, or a text/plain
 * share. Once checkActivities(true) makes the shadow application refuse intents no activity
 * handles, the send item shows a toast instead.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendShareTest {
    @Test
    public void drawerSendsAnEmailAndSharesATextThroughChoosers() {
        Device.boot(true);
        MainActivity activity = Device.start(new Intent(Intent.ACTION_MAIN));
        NavigationView nav = activity.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_send, 0);
        // getNextStartedActivity removes the intent it returns, so the share check below reads
        // only the share's chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("XLS Searcher", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(Intent.ACTION_SEND, share.getAction());

        // With no app to send it, a toast says so
        shadowOf(AppContext.getInstance()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_send, 0);
        assertEquals("No e-mail app is installed", ShadowToast.getTextOfLatestToast());
    }
}
