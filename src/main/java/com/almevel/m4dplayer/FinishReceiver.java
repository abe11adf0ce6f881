/*
 * Closes the config activity by calling finish whenever any broadcast it is registered for
 * arrives.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishReceiver
        extends BroadcastReceiver
{
    final M4DConfigActivity activity;
    FinishReceiver(M4DConfigActivity paramM4DConfigActivity)
    {
        this.activity = paramM4DConfigActivity;
    }

    public void onReceive(Context paramContext, Intent paramIntent)
    {
        this.activity.finish();
    }
}
