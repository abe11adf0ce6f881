/*
 * Thread that starts a communication-state service in another package, naming it by explicit
 * package and class name through the application context.
 */
package com.almevel.m4dplayer;

import android.content.Intent;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

/**
 * Starts the MediaContact communication state service
 */
class CommStateServiceStarter extends Thread
{
	final M4DConfigActivity activity;

	CommStateServiceStarter(M4DConfigActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try
		{
			Intent ic = new Intent().setClassName("com.almevel.mediacontact", "com.almevel.mediacontactlib.McCommunicationStateService");
			Util.getContext().startService(ic);
		}
		catch (Exception ex)
		{
			// A failure to start the service is logged, and the thread then simply ends.
			LogUtil.error("M4DConfigActivity", "askForSynchronisationStatus", "Fail to start com.almevel.mediacontactlib.McCommunicationStateService.");
		}
	}
}
