package com.torratix.xlssearcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.torratix.xlssearcher.utils.StorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the app under Robolectric: the start-up provider, the storage permission,
 * a drawing surface for the sheet, and time for the main looper and the background work.
 */
public class Device {
    /** Sheet views given a surface -> the bitmap that they draw into. */
    public static final Map<SurfaceView, Bitmap> surfaces = new IdentityHashMap<>();
    private static boolean started;

    /** What a device does at process start, with its storage mounted, and a user who allows reading it. */
    public static void boot(boolean grantStorage) {
        // WorkManager outlives a test in this process: its start-up runs once
        if (!started) Robolectric.setupContentProvider(InitializationProvider.class, "com.torratix.xlssearcher.androidx-startup");
        started = true;
        for (File dir : AppContext.getInstance().getExternalFilesDirs(null))
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        if (grantStorage) shadowOf(AppContext.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The device's document provider for its primary storage; returns its authority. */
    public static String addDocumentsProvider() {
        ProviderInfo documents = new ProviderInfo();
        documents.authority = "com.android.externalstorage.documents";
        documents.packageName = "com.android.externalstorage";
        documents.name = "ExternalStorageProvider";
        PackageManager packageManager = AppContext.getInstance().getPackageManager();
        shadowOf(packageManager).addOrUpdateProvider(documents);
        shadowOf(packageManager).addIntentFilterForProvider(
            new ComponentName(documents.packageName, documents.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return documents.authority;
    }

    /** Another app that hands out one file by a content URI, which it returns. */
    public static Uri addOtherAppProvider(File file) {
        OtherAppProvider.file = file;
        Robolectric.setupContentProvider(OtherAppProvider.class, "other.app.files");
        return Uri.parse("content://other.app.files/" + file.getName());
    }

    public static class OtherAppProvider extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "application/vnd.ms-excel"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The first storage root, as the app finds it. */
    public static File storage() {
        return new File(StorageUtil.getStorageDirectories(AppContext.getInstance())[0]);
    }

    /** The app started by the intent, once it has settled. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(controller.get());
        return controller;
    }

    /** The app started on a workbook large enough to show the progress bar, once it shows. */
    public static ActivityController<MainActivity> loading(File book) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup();
        waitFor(() -> controller.get().findViewById(R.id.pbLoading).getVisibility() == View.VISIBLE);
        return controller;
    }

    public static MainActivity start(Intent intent) {
        return launch(intent).get();
    }

    /** Runs the main looper alone, so nothing is drawn, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A new intent for the running app: a device pauses the activity for it, then resumes it. */
    public static void deliver(ActivityController<MainActivity> controller, Intent intent) {
        controller.pause().newIntent(intent).resume();
        idle(controller.get());
    }

    /** Another activity, which covered this one, returns its result: as a device, stop, restart, deliver, resume. */
    public static void returnResult(ActivityController<MainActivity> controller, Intent request, int resultCode, Intent data) {
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
        idle(controller.get());
    }

    /** The names that a list's rows show, in order. */
    public static String rowNames(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.tvRowName)).getText()).append(' ');
        return names.toString().trim();
    }

    /** Presses OK in the dialog shown under this tag. */
    public static void pressOk(AppCompatActivity activity, String tag) {
        idle(activity);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(activity);
    }

    /** Runs the main looper and the background work until both are idle, at most 20 s. */
    public static void idle(android.app.Activity activity) {
        long end = SystemClock.uptimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && SystemClock.uptimeMillis() < end) {
            // a frame's time passes on the device's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawFrame(activity.getWindow().getDecorView());
            giveSurface(activity.findViewById(R.id.xrView));
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            boolean busy = next != 0 && next - SystemClock.uptimeMillis() <= 20 || !pendingWork().isEmpty();
            // the sheet's drawing thread, which goes on drawing while a fling runs
            busy |= drawing();
            // WorkManager's and Room's threads, which hand work states on to the main thread
            for (Thread thread : Thread.getAllStackTraces().keySet())
                busy |= thread.getState() == Thread.State.RUNNABLE && thread.getName().matches("WM\\.task.*|androidx\\.work.*|arch_disk_io.*");
            quiet = busy ? 0 : quiet + 1;
            sleep();
        }
    }

    /** Whether a thread with a looper, the sheet's drawing thread, has work queued. */
    public static boolean drawing() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) return true;
        return false;
    }

    /** The display draws the window, which moves the views that settle while drawn (the drawer). */
    private static void drawFrame(View decor) {
        if (decor.getWidth() > 0) decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static java.util.List<WorkInfo> pendingWork() {
        try {
            return WorkManager.getInstance(AppContext.getInstance()).getWorkInfos(
                WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Gives a laid-out SurfaceView a surface over a bitmap of its size, as a device would. */
    private static void giveSurface(SurfaceView view) {
        if (view == null || view.getWidth() == 0 || surfaces.containsKey(view)) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        surfaces.put(view, bitmap);
        SurfaceHolder holder = new BitmapHolder(bitmap);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private static class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap;

        BitmapHolder(Bitmap bitmap) { this.bitmap = bitmap; }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
    }
}
