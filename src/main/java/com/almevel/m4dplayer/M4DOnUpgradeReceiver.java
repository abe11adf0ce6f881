/*
 * Reacts to a broadcast by opening the config activity in a new task, with the planning check
 * disabled, but only when the last mode was not daydream and the player is not active.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almevel.m4dplayer.util.LogUtil;

/**
 * Reopens the config activity unless the last mode was daydream or the player is active.
 */
public class M4DOnUpgradeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean lastModeIsDaydream = M4DConfigPreferenceFragment.isDaydreamModeEnabled();
		LogUtil.info("M4DOnUpgradeReceiver.java", "onReceive", "M4DOnUpgradeReceiver lastModeIsDaydream=" + lastModeIsDaydream);

		// Both conditions must hold: a daydream session or a running player leaves the screen
		// untouched.
		if (!lastModeIsDaydream && !M4DClientApplication.playerActive)
		{
			Intent newIntent = new Intent(context, M4DConfigActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.putExtra("DISABLE_PLANNING_CHECK", true);
			context.startActivity(newIntent);
		}
	}
}
