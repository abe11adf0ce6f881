/*
 * Application class that loads four native libraries when the class is initialised and keeps
 * app-wide static state: debug flag, player and API flags, playing flag, orientation, context and
 * a PlayingFlagHandler. On creation it initialises Util, starts a TimeoutThread and a
 * ShortcutCreator thread, and sets up Firebase Crashlytics and a CrashLogger for uncaught
 * exceptions. It then starts M4DPlayerService, M4DApiService and M4DWatchdogService.
 */
package com.almevel.m4dplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.almevel.m4dplayer.util.Util;

import timeout.TimeoutThread;

public class M4DClientApplication extends Application {
    // Native libraries are loaded before the static fields are initialized
    static {
        System.loadLibrary("mediacontact-shared-files");
        System.loadLibrary("scew");
        System.loadLibrary("m4dplayer");
        System.loadLibrary("m4dapi");
    }

    public static boolean debuggable = false;
    public static boolean playerActive = false;
    public static boolean startedByApi = false;
    /**
     * Private, written through startPlaying and stopPlaying; M4DApiService reads it through
     * isPlaying to decide pendingStop.
     */
    private static boolean playing;
    public static String orientation = "landscape";
    public static Context appContext = null;
    public static final Handler mainHandler = new PlayingFlagHandler();

    public static void stopPlaying() {
        playing = false;
    }

    public static void startPlaying() {
        playing = true;
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void setOrientation(String orient) {
        orientation = orient;
    }

    private void startBackgroundWork() {
        (new Thread(new ShortcutCreator(this))).start();
    }

    public void onCreate() {
        super.onCreate();
        // Util is initialised before the preference reads through Util.getContext() below.
        Util.Init(this);
        // True only when the APK is built debuggable, tested from the FLAG_DEBUGGABLE bit of the
        // application info.
        debuggable = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        (new TimeoutThread(30000)).start();
        this.startBackgroundWork();
        // FirebaseApp is initialised before the Crashlytics calls below use its instance; missing
        // identifiers are recorded as empty strings.
        FirebaseApp.initializeApp(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
        FirebaseCrashlytics.getInstance().setCustomKey("user_id", prefs.getString("pref_playerIdent_key", ""));
        FirebaseCrashlytics.getInstance().setCustomKey("company_id", prefs.getString("pref_companyIdent_key", ""));
        FirebaseCrashlytics.getInstance().setCustomKey("build_id", "6.3.0.8-b472acbf");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this.getApplicationContext()));
        appContext = this.getApplicationContext();
        // The three services start last, after crash reporting is in place.
        M4DPlayerService.start(this);
        M4DApiService.start(this);
        M4DWatchdogService.start(this);
    }
}
