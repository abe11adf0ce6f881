/*
 * Broadcast receiver that reads the screen model, adapter flag, pid, pip and port extras from an
 * incoming intent and passes them, in that order, to the fragment's applyScreenSettings.
 */
package com.almevel.m4dplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almevel.m4dplayer.util.SafeIntentUtil;

class PrefsReceiver extends BroadcastReceiver
{
	final M4DConfigPreferenceFragment fragment;

	PrefsReceiver(M4DConfigPreferenceFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// We now have the screen model and screen adapter
		String modelName = SafeIntentUtil.getStringExtraSafe(intent, "pref_screenmodel_key");
		// A missing adapter flag is taken as false, and the string extras are passed on exactly as
		// SafeIntentUtil returns them.
		boolean adapterEnabled = SafeIntentUtil.getBooleanExtraSafe(intent, "pref_screenadapter_key", false);
		String pid = SafeIntentUtil.getStringExtraSafe(intent, "pref_screenpid_key");
		String pip = SafeIntentUtil.getStringExtraSafe(intent, "pref_screenpip_key");
		String port = SafeIntentUtil.getStringExtraSafe(intent, "pref_screenport_key");

		fragment.applyScreenSettings(modelName, adapterEnabled, pid, pip, port);
	}
}
