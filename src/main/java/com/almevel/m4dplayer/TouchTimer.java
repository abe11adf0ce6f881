/*
 * Countdown whose ticks do nothing; when the full time runs out, it logs and asks the activity to
 * start the player, passing false to startPlayerIfReady.
 */
package com.almevel.m4dplayer;

import android.os.CountDownTimer;

import com.almevel.m4dplayer.util.LogUtil;

/**
 * Touch timer
 */
class TouchTimer extends CountDownTimer
{
	final M4DConfigActivity activity;

	TouchTimer(M4DConfigActivity activity, long millisToTimeOut, long delta)
	{
		super(millisToTimeOut, delta);
		this.activity = activity;
	}

	@Override
	public void onTick(long millisUntilFinished)
	{
		// Nothing to do
	}

	@Override
	public void onFinish()
	{
		LogUtil.debug("M4DConfigActivity", "initTouchTimer", "[TOUCH] start playing");
		activity.startPlayerIfReady(false);
	}
}
