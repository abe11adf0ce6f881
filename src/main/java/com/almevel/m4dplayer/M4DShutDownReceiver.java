/*
 * Handles the shutdown broadcast by forcing logging on, logging the event, and finishing the
 * player activity if one exists.
 */
package com.almevel.m4dplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almevel.m4dplayer.util.LogUtil;

/**
 * on device SHUTDOWN
 */
public class M4DShutDownReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Logging is turned on here so this event is recorded even if logging was disabled.
		LogUtil.logEnabled = true; // FORCE LOG !!!!!
		LogUtil.error("M4DShutDownReceiver", "onReceive", "Device SHUTDOWN asked, stop playing ! ");

		// Stop playing
		Activity currentActivity = M4DPlayerActivity.instance;
		// The instance is null when no player activity exists, and then nothing is finished.
		if (null != currentActivity)
		{
			currentActivity.finish();
			LogUtil.error("M4DShutDownReceiver", "onReceive", "M4DPlayerActivity instance ask to finish ! ");
		}
	}
}
