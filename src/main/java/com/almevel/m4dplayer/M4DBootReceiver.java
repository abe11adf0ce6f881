/*
 * Broadcast receiver that, when the startOnBoot preference is on and no player is active,
 * schedules M4DConfigActivity to open in a new task after a ten-second delay.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

public class M4DBootReceiver extends BroadcastReceiver {
    public M4DBootReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        // A missing preference counts as off.
        boolean startOnBoot = PreferenceManager.getDefaultSharedPreferences(Util.getContext()).getBoolean("pref_startOnBoot_key", false);
        LogUtil.info("M4DBootReceiver", "onReceive", "Boot completed, start playing on device boot: " + startOnBoot);
        if (startOnBoot && !M4DClientApplication.playerActive) {
            // The intent is built here but posted as a BootActivityRunnable with a 10000 ms delay,
            // on a Handler bound to the thread running onReceive.
            Intent startIntent = new Intent(context, M4DConfigActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("DISABLE_PLANNING_CHECK", true);
            (new Handler()).postDelayed(new BootActivityRunnable(this, context, startIntent), 10000L);
        }

    }
}
