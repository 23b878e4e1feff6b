/*
 * Lists the root folders of the mounted storage volumes, derived from the app-specific external
 * files directories that Android reports for each volume.
 */
package com.torratix.xlssearcher.utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
    /**
     * The mounted storage roots: each volume's app folder, ".../Android/data/<package>/files",
     * less its "/Android" tail.
     */
    public static String[] getStorageDirectories(Context context) {
        List<String> roots = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            // A null entry is a volume that is absent or unavailable; volumes that are not mounted
            // are skipped as well.
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) continue;
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/");
            // Example: /storage/emulated/0/Android/data/x/files becomes /storage/emulated/0; a
            // path without "/Android/", or starting with it, is kept whole.
            roots.add(end > 0 ? path.substring(0, end) : path);
        }
        return roots.toArray(new String[0]);
    }
}
