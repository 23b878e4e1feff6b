package com.torratix.xlssearcher;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs actions that read the storage once the user has allowed it.
 */
public class BasePermissionActivity extends AppCompatActivity {
    private static final int REQUEST_STORAGE = 10;

    protected boolean isPermissionGranted = false;
    private Runnable pendingAction;

    /**
     * Runs the action at once when storage may be read; otherwise asks for it first and runs the
     * action only if it is granted.
     */
    protected void requestStoragePermission(Runnable action) {
        isPermissionGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (isPermissionGranted) {
            action.run();
        } else {
            pendingAction = action;
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) return;
        Runnable action = pendingAction;
        pendingAction = null;
        isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!isPermissionGranted) onPermissionNotGranted();
        else if (action != null) action.run();
    }

    /**
     * Called when the user refuses the storage permission.
     */
    public void onPermissionNotGranted() {
    }
}
