/*
 * Forwards every broadcast it receives to the config activity's processSynchroInfo, tagged with
 * the "result" kind.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ApiServiceEndReceiver
        extends BroadcastReceiver
{
    final M4DConfigActivity activity;
    ApiServiceEndReceiver(M4DConfigActivity paramM4DConfigActivity)
    {
        this.activity = paramM4DConfigActivity;
    }

    public void onReceive(Context paramContext, Intent paramIntent)
    {
        this.activity.processSynchroInfo(paramIntent, "result");
    }
}
