/*
 * Asks the launcher to add a home-screen shortcut to M4DConfigActivity. It does so when the stored
 * preference version differs from the installed package version and no M4DMessages.txt exists in
 * the application root folder.
 */
package com.almevel.m4dplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.File;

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
        // Empty when never stored, so it differs from any non-empty package version.
        String storedVersion = localSharedPreferences.getString("pref_version_key", "");
        String rootFolder = Util.getApplicationRootFolder();
        String packageVersion = "";
        try
        {
            packageVersion = Util.getContext().getPackageManager().getPackageInfo(Util.getContext().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException localNameNotFoundException)
        {
            // The package version stays empty
        }
        LogUtil.debug("M4DClientApplication", "initilizePlayer", "Package version=" + packageVersion + ", registry version=" + storedVersion);
        // The version comparison ignores case. The presence of M4DMessages.txt blocks the shortcut
        // even when the versions differ.
        if ((!storedVersion.equalsIgnoreCase(packageVersion)) && (!new File(rootFolder + "/M4DMessages.txt").exists()))
        {
            Intent shortcutIntent = new Intent(this.app.getApplicationContext(), M4DConfigActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            // duplicate=false asks the launcher not to add a second shortcut with the same name.
            shortcutIntent.putExtra("duplicate", false);
            Intent installIntent = new Intent();
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.app.getString(R.string.app_name));
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this.app.getApplicationContext(), R.drawable.ic_launcher));
            installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Sent as a plain broadcast, so no result comes back and nothing here confirms that
            // the shortcut was added.
            this.app.getApplicationContext().sendBroadcast(installIntent);
        }
    }
}
