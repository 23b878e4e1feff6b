/*
 * Drives XSheetView with made-up touch events on a workbook written by Books.write, then checks
 * the static scroll offset XSheetView.currY and the zoom SStore.Zoom. drag moves one pointer along
 * a line in timed steps. pinch moves two pointers apart or together around screen point (160,
 * 220). Both sleep on SystemClock between events. The checks cover a drag past the top, a slow
 * drag of 300 pixels, a flick that stops at the bottom, zoom held between 0.2 and 20, and a pinch
 * that keeps the sheet point under the fingers in place.
 */
package com.torratix.xlssearcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.torratix.xlssearcher.sheet.XSheetView;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.XAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScrollZoomTest {
    /**
     * Set once the activity is shown, before either helper is called.
     */
    private static XSheetView sheet;

    /** One finger from (x0, y0) to (x1, y1) in the given steps, each taking stepMillis; held still before it lifts unless it flicks. */
    private static void drag(float x0, float y0, float x1, float y1, int steps, int stepMillis, boolean flick) {
        long t = SystemClock.uptimeMillis();
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            SystemClock.sleep(stepMillis);
            // Each step moves an equal share of the way: for 100→300 in 10 steps, step 1 is at y =
            // 120.
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        // the sheet has drawn the moves (no time passes on the device's clock meanwhile)
        while (Device.drawing()) Thread.yield();
        // Holding still for 200 ms and then moving to the same point makes the finger's last
        // motion zero speed, so the lift does not start a fling.
        if (!flick) {
            SystemClock.sleep(200);
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Two fingers on a vertical line through x = 160, their distance going from span0 to span1. */
    private static void pinch(float span0, float span1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        int steps = 10;
        // i = 0 puts the second finger down, 1 to 10 move it, and 11 lifts it; Math.min keeps the
        // span at span1 on that last event.
        for (int i = 0; i <= steps + 1; i++) {
            float span = span0 + (span1 - span0) * Math.min(i, steps) / steps;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int p = 0; p < 2; p++) {
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = 160;
                // The fingers sit at 220 ∓ span/2, so a span of 200 puts them at 120 and 320, with
                // their midpoint always at 220.
                coords[p].y = 220 + (p == 0 ? -span : span) / 2;
                coords[p].pressure = 1;
                coords[p].size = 1;
            }
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN : i > steps ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            // Before the first step, one finger goes down alone with a pointer count of 1, and the
            // second then joins.
            if (i == 0) sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going down
            // or up.
            sheet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            SystemClock.sleep(10);
        }
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 220, 0));
    }

    @Test
    public void dragFlingAndPinchStayWithinTheSheet() throws Exception {
        Device.boot(true);
        File book = Books.write(new File(AppContext.getInstance().getFilesDir(), "team.xls"), 300);
        MainActivity activity = Device.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        sheet = activity.findViewById(R.id.xrView);
        XAdapter adapter = SStore.getInstance().getAdapter();
        // maxY is the largest scroll offset, the sheet's height minus the view's.
        int maxY = adapter.getSheetHeight() - sheet.getHeight();

        drag(100, 100, 100, 300, 10, 50, false);
        Device.idle(activity);
        // Dragging down from the top cannot scroll above 0.
        assertEquals(0, XSheetView.currY);
        drag(100, 400, 100, 100, 10, 50, false);
        Device.idle(activity);
        // An upward drag of 300 pixels, ending in a still hold, moves the offset by exactly 300.
        assertEquals(300, XSheetView.currY);

        // A quick flick carries the sheet on, up to its end
        drag(100, 400, 100, 100, 3, 10, true);
        Device.idle(activity);
        assertEquals(maxY, XSheetView.currY);

        pinch(200, 400);
        Device.idle(activity);
        // Doubling the finger span from 200 to 400 must raise the zoom above 1.5.
        assertTrue(SStore.Zoom > 1.5f);
        for (int i = 0; i < 6; i++) pinch(100, 400);
        Device.idle(activity);
        // Six spreads of up to 4× each push the zoom to its upper limit, 20.
        assertEquals(20f, SStore.Zoom, 0f);
        for (int i = 0; i < 12; i++) pinch(400, 100);
        Device.idle(activity);
        // Twelve pinches closing 400 to 100 bring the zoom to its lower limit, 0.2.
        assertEquals(0.2f, SStore.Zoom, 0f);
        // At zoom 0.2 the view shows height / 0.2 sheet pixels, so the offset cannot pass the
        // sheet height less that amount.
        assertTrue(XSheetView.currY <= adapter.getSheetHeight() - sheet.getHeight() / 0.2f);
        // The sheet's point between the fingers stays there
        float focus = XSheetView.currY + 220 / SStore.Zoom;
        pinch(100, 400);
        Device.idle(activity);
        assertEquals(focus, XSheetView.currY + 220 / SStore.Zoom, 12);
    }
}
