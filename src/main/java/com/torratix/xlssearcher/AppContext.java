package com.torratix.xlssearcher;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.torratix.xlssearcher.sheet.XException;
import com.torratix.xlssearcher.store.SStore;
import com.torratix.xlssearcher.store.TableArgs;

/**
 * The Application: holds the settings of R.xml.pref and the values kept between starts.
 */
public class AppContext extends Application {
    // A workbook above either size shows the progress bar while it loads.
    private static final int LARGE_FILE_BYTES = 512 * 1024;
    private static final int LARGE_SHEET_ROWS = 2000;

    private static AppContext instance;
    public static boolean isLaunched;
    public static int showKeyboard = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    public static boolean showLastDoc;
    public static boolean showHeaders;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() { return instance; }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * Loads the settings and the saved sort orders. Returns whether the app ran before, and marks
     * it as run.
     */
    public static boolean loadPreferences() {
        SharedPreferences prefs = getPreferences();
        showHeaders = prefs.getBoolean("show_headers", true);
        showKeyboard = prefs.getBoolean("show_keyboard", false) ?
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        showLastDoc = prefs.getBoolean("show_last_doc", true);
        SStore.pickerSortType = prefs.getInt("picker_sort", 0);
        SStore.recentSortType = prefs.getInt("recent_sort", 0);
        boolean launched = prefs.getBoolean("is_launched", false);
        if (!launched) prefs.edit().putBoolean("is_launched", true).apply();
        return launched;
    }

    /**
     * The last document and its sheet, or null when no local file was kept.
     */
    public static TableArgs getTableArgs() {
        SharedPreferences prefs = getPreferences();
        String path = prefs.getString("file_path", "");
        if (path.isEmpty()) return null;
        return new TableArgs(Uri.parse(path), prefs.getInt("sheet_index", 0));
    }

    public static void savePreference(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void savePreference(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void printXException(Exception e) {
        String message = e instanceof XException ? ((XException) e).xMessage : e.getMessage();
        Log.e("XLSSearcher", message, e);
    }

    /**
     * Whether a workbook of this size, in bytes or in rows, loads slowly enough to show progress.
     */
    public static boolean isLowPerformingDevice(int size, boolean isBytes) {
        return size > (isBytes ? LARGE_FILE_BYTES : LARGE_SHEET_ROWS);
    }
}
