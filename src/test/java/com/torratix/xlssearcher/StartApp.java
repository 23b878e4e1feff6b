/*
 * Boots the app under Robolectric on a fixed 360 by 640 dp xhdpi screen, starts MainActivity as a
 * launcher or file viewer would, and saves what is shown as a PNG. The picture is built in layers:
 * first the window's view tree, then each surface bitmap held in Device.surfaces at its place in
 * the window, then the latest dialog over a dim. The file therefore shows surface content and
 * dialogs that drawing the view tree alone would leave out.
 */
package com.torratix.xlssearcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The start command of the README, not a test: starts the app as a device would, with an
 * ACTION_VIEW intent for -Dxls=path when given, and writes the screen to a PNG (-Dpng=path).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        Device.boot(true);
        String xls = System.getProperty("xls", "");
        // An empty or missing xls property gives a plain launch. A given path is made absolute
        // first, so a relative path from the command line still gives a full file URI.
        Intent intent = xls.isEmpty() ? new Intent(Intent.ACTION_MAIN) :
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(xls).getAbsoluteFile()));
        MainActivity activity = Device.start(intent);
        // Defaults to target/screen.png relative to the working directory, made absolute so the
        // printed path is complete.
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        writeScreen(activity, png);
        System.out.println("Screen written to " + png);
    }

    /** The window, each sheet's surface drawn in its place, and a dialog on top. */
    private static void writeScreen(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the activity must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Drawing the decor does not paint what a SurfaceView shows, which is why the recorded
        // surface bitmaps are drawn on top next.
        decor.draw(canvas);
        int[] at = new int[2];
        for (Map.Entry<SurfaceView, Bitmap> surface : Device.surfaces.entrySet()) {
            // Surfaces that are no longer attached are skipped, so their old pictures don't cover
            // the screen.
            if (!surface.getKey().isAttachedToWindow()) continue;
            // getLocationInWindow fills at with the surface's x and y, and its bitmap is drawn
            // there.
            surface.getKey().getLocationInWindow(at);
            canvas.drawBitmap(surface.getValue(), at[0], at[1], null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // The dim covers the whole screen: dimAmount is a float from 0 to 1, used as the alpha
            // of black by the float form of Color.argb.
            canvas.drawColor(Color.argb(dialog.getWindow().getAttributes().dimAmount, 0, 0, 0));
            // Centres the dialog; for a 720 pixel wide screen and a 600 pixel wide dialog, the
            // horizontal shift is 60.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
