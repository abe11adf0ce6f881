package com.almevel.m4dplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;

/**
 * Runnable that asks the launcher to add a home-screen shortcut to M4DConfigActivity, only when
 * the version has changed.
 */
class ShortcutCreator
        implements Runnable
{
    final M4DClientApplication app;
    ShortcutCreator(M4DClientApplication paramM4DClientApplication)
    {
        this.app = paramM4DClientApplication;
    }

    public void run()
    {
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
        String str2 = localSharedPreferences.getString("pref_version_key", "");
        String str3 = Util.getApplicationRootFolder();
        String str4 = "";
        try
        {
            // If the package lookup fails, the version stays empty, so a stored empty version then
            // counts as a match.
            str4 = Util.getContext().getPackageManager().getPackageInfo(Util.getContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException localNameNotFoundException)
        {
            // The package version stays empty
        }
        LogUtil.debug("M4DClientApplication", "initilizePlayer", "Package version=" + str4 + ", registry version=" + str2);
        // The shortcut is requested only when the stored version differs, ignoring case, and
        // M4DMessages.txt is absent from the root folder.
        if ((!str2.equalsIgnoreCase(str4)) && (!new File(str3 + "/M4DMessages.txt").exists()))
        {
            Intent localIntent1 = new Intent(this.app.getApplicationContext(), M4DConfigActivity.class);
            localIntent1.setAction("android.intent.action.MAIN");
            localIntent1.putExtra("duplicate", false);
            Intent localIntent2 = new Intent();
            localIntent2.putExtra("android.intent.extra.shortcut.INTENT", localIntent1);
            localIntent2.putExtra("android.intent.extra.shortcut.NAME", this.app.getString(R.string.app_name));
            localIntent2.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(this.app.getApplicationContext(), R.drawable.ic_launcher));
            localIntent2.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            this.app.getApplicationContext().sendBroadcast(localIntent2);
        }
    }
}
