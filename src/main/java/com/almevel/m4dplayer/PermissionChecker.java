/*
 * Checks and requests storage access for an activity, choosing by SDK level. From Android 11 it
 * opens the system screen for the app's all-files access and tests isExternalStorageManager.
 * Before that it asks for the read and write storage permissions but tests only the write one.
 * Both requests carry REQUEST_CODE, which the activity's result callbacks receive.
 */
package com.almevel.m4dplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Access to the external storage that holds the Media4Display folder: all-files access from
 * Android 11, the storage permissions before. The settings screen reports back through
 * onActivityResult, which checks again.
 */
class PermissionChecker
{
    private static final int REQUEST_CODE = 2;

    boolean hasPermissions(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermissions(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // The package: URI names this app to the settings screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }
}
