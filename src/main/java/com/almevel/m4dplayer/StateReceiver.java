/*
 * Forwards every broadcast it receives to the config activity's processSynchroInfo, tagged as a
 * "state" update.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateReceiver
        extends BroadcastReceiver
{
    final M4DConfigActivity activity;
    StateReceiver(M4DConfigActivity paramM4DConfigActivity)
    {
        this.activity = paramM4DConfigActivity;
    }

    public void onReceive(Context paramContext, Intent paramIntent)
    {
        this.activity.processSynchroInfo(paramIntent, "state");
    }
}
