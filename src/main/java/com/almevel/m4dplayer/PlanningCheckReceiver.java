/*
 * Reacts to date or time change broadcasts by running a planning check on the config activity's
 * executor, away from the receiver's thread.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.util.concurrent.RejectedExecutionException;

class PlanningCheckReceiver
        extends BroadcastReceiver
{
    final M4DConfigActivity activity;
    PlanningCheckReceiver(M4DConfigActivity paramM4DConfigActivity)
    {
        this.activity = paramM4DConfigActivity;
    }

    public void onReceive(Context paramContext, Intent paramIntent)
    {
        // goAsync keeps the broadcast open until finish is called, which lets the check outlive
        // onReceive.
        PendingResult localPendingResult = goAsync();
        try
        {
            this.activity.executor.execute(() -> {
                try
                {
                    LogUtil.info("M4DConfigActivity", "onReceive", "Date or time was changed, requesting planning check.");
                    Util.checkPlanning();
                }
                finally {
                    // Finishing in finally completes the broadcast even when checkPlanning throws.
                    localPendingResult.finish();
                }
            });
        }
        catch (RejectedExecutionException localRejectedExecutionException)
        {
            LogUtil.warning("M4DConfigActivity", "onReceive", "the task cannot be accepted for execution");
            // The task never ran, so the broadcast must be finished here or it would stay open.
            localPendingResult.finish();
        }
    }
}
