/*
 * Reads boolean, int and String extras from an Intent, catching ClassCastException. A value of the
 * wrong type is then logged and the default is returned, or null for String, instead of the
 * exception propagating.
 */
package com.almevel.m4dplayer.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class SafeIntentUtil {
    public static boolean getBooleanExtraSafe(Intent intent, String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = intent.getBooleanExtra(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e("SafeIntentUtil", "Error reading boolean extra: " + key, e);
        }
        return result;
    }

    public static int getIntExtraSafe(Intent intent, String key, int defaultValue) {
        int result = defaultValue;
        try {
            result = intent.getIntExtra(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e("SafeIntentUtil", "Error reading int extra: " + key, e);
        }
        return result;
    }

    /**
     * Returns null both when the key is absent and when the Intent has no extras.
     */
    public static String getStringExtraSafe(Intent intent, String key) {
        String result = null;
        try {
            Bundle extras = intent.getExtras();
            // A null extras bundle means the Intent carries no extras at all, so the lookup is
            // skipped.
            if (extras != null) {
                result = intent.getStringExtra(key);
            }
        } catch (ClassCastException e) {
            Log.e("SafeIntentUtil", "Error reading String extra: " + key, e);
        }
        return result;
    }

}
