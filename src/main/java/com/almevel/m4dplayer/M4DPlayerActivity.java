/*
 * Shows the player full screen. onCreate registers a receiver for the finish action, applies the
 * orientation extra, starts a connectivity monitor built from preferences and, if ES 2.0 is
 * available, inflates the GL player view. onResume hides the system bars, makes sure the watchdog
 * runs, resumes the view and sends Start. onPause aborts renderers, sends Stop, stops the watchdog
 * and finishes the activity, so it never stays alive paused. Typed characters build a buffer that
 * becomes a scan command. The static instance lets the service and the shutdown receiver reach the
 * activity.
 */
package com.almevel.m4dplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.almevel.m4dplayer.command.CommandInvoker;
import com.almevel.m4dplayer.objects.RendererFactory;
import com.almevel.m4dplayer.util.ConnectivityMonitor;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.SafeIntentUtil;
import com.almevel.m4dplayer.util.Util;

import commands.CommandType;

public class M4DPlayerActivity extends Activity
{
	/**
	 * Assigned in onCreate only when ES 2.0 is supported.
	 */
	M4DPlayerView playerView;
	/**
	 * Holds the characters typed since the last '[', Enter or ']'.
	 */
	private String keyBuffer = "";
	/**
	 * True only after the view was inflated; it gates the renderer and command calls in onPause
	 * and onResume.
	 */
	private boolean playerStarted = false;
	private ConnectivityMonitor connectivityMonitor;
	/**
	 * Set in onCreate and cleared in onDestroy; M4DPlayerService and M4DShutDownReceiver read it.
	 */
	public static M4DPlayerActivity instance;

	/**
	 * Finishes this activity when M4DPlayerService broadcasts ACTION_FINISH_PLAYER.
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (M4DPlayerService.ACTION_FINISH_PLAYER.equals(intent.getAction()))
			{
				finish();
			}
		}
	};

	/**
	 * A delay of 0 applies the immersive flags at once. Any other value posts them through a
	 * Handler on the calling thread's looper after that many milliseconds.
	 */
	final void hideSystemUiDelayed(long delayMillis)
	{
		if (delayMillis == 0)
		{
			playerView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else
		{
			new Handler().postDelayed(new SystemUiVisibilityRunnable(this, View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LOW_PROFILE
			), delayMillis);
		}
	}

	/**
	 * Collects typed characters and runs the scan command on Enter or ']' ('[' clears the buffer).
	 *
	 * @param event action of key event.
	 * @return result of super.dispatchKeyEvent
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Keys with no character, such as modifier keys, give 0 and are ignored.
			int c = event.getUnicodeChar(event.getMetaState());
			if (c != 0){
				CommandInvoker cmdInvoker = new CommandInvoker();
				// Newline (Enter) and ']' run the command; '[' clears the buffer. Any other
				// character is appended.
				if (c != '\n' && c != ']')
				{
					if (c == '[')
					{
						keyBuffer = "";
					}
					else
					{
						keyBuffer += (char) c;
					}
				}
				else
				{
					// The stored dictionary is resolved to a command template, and each %s in it
					// is replaced by the buffer. For example, a template "scan %s" with buffer
					// "AB12" gives "scan AB12".
					String strCommandsDictionary = PreferenceManager.getDefaultSharedPreferences(
						Util.getContext()).getString("pref_scancommand_key", "");
					String strScanCommand = CommandInvoker.resolveCommandWithDictionary(strCommandsDictionary);
					strScanCommand = strScanCommand.replace("%s", keyBuffer);
					// An empty result is only logged. In both cases the buffer is then cleared.
					if (!strScanCommand.isEmpty())
					{
						cmdInvoker.setContext(this);
						cmdInvoker.setCommand(strScanCommand, CommandType.SCAN_COMMAND);
						cmdInvoker.execute();
					}
					else
					{
						LogUtil.error("M4DPlayerActivity", "M4DPlayerActivity::"
								+ "dispatchKeyEvent", "ScanCommand : ScanCommand parameters are invalid !");
					}
					keyBuffer = "";
				}
			}
		}
		// Every key, even one added to the buffer, is still passed on to the default dispatch.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		LogUtil.info("M4DPlayerActivity", "onBackPressed", "Come back to config activity");
		// Tells the config activity to stay open instead of relaunching the player.
		M4DConfigActivity.stayOnConfigWindow = true;
	}
	
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        LogUtil.info("M4DPlayerActivity", "onConfigurationChanged", "New configuration : " + config);
    }

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		// Register to the finish intent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// API 33 and above require an export flag. Not exported means other apps cannot
			// deliver this broadcast.
			registerReceiver(finishReceiver, new IntentFilter(M4DPlayerService.ACTION_FINISH_PLAYER), RECEIVER_NOT_EXPORTED);
		}
		else
		{
			//noinspection UnspecifiedRegisterReceiverFlag
			registerReceiver(finishReceiver, new IntentFilter(M4DPlayerService.ACTION_FINISH_PLAYER));
		}
		Intent intent = getIntent();
		// A missing extra gives 0, which is the landscape orientation constant.
		int orientation = SafeIntentUtil.getIntExtraSafe(intent, "ORIENTATION", 0);
		this.setRequestedOrientation(orientation);
		// Check if the device supports OpenGL ES 2.0
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		boolean supportsEs2 = info.reqGlEsVersion >= 0x20000 || Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("sdk_x86");
		// A stored value that is not an integer, including an empty string, gives 0 as an absent
		// key does.
		int maxOfflineTime = 0;
		try
		{
			maxOfflineTime = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(
					Util.getContext()).getString("pref_maxOfflineTime_key", "0"));
		}
		catch (NumberFormatException ignored)
		{
		}
		String hostname = "https://" + PreferenceManager.getDefaultSharedPreferences(
				Util.getContext()).getString("pref_hostname_key", "");
		connectivityMonitor = new ConnectivityMonitor(hostname, maxOfflineTime);
		// The monitor starts before the ES 2.0 check, so it runs even when the activity finishes
		// at once; onDestroy stops it.
		connectivityMonitor.start();
		if (!supportsEs2)
		{
			LogUtil.error("M4DPlayerActivity", "onCreate", "This device does not support OpenGL ES 2.0");
			Toast.makeText(this, "This device does not support OpenGL ES 2.0", Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			// The renderer is set here !
			this.setContentView(R.layout.m4dmain);
			playerView = findViewById(R.id.main_view);
			playerView.setLayout(findViewById(R.id.main_layout));
			playerStarted = true;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check guards onDestroy if onCreate did not get as far as creating the monitor.
		if (connectivityMonitor != null)
			connectivityMonitor.stop();
		// Pairs with the registration in onCreate. Without it the receiver would leak past the
		// activity.
		unregisterReceiver(finishReceiver);
		instance = null;
		LogUtil.debug("M4DPlayerActivity", "onDestroy", "M4DPlayerActivity destroyed");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (playerStarted)
		{
			// Pending renderer work is aborted before the GL view pauses and Stop is sent.
			RendererFactory.getInstance().abortAll();
			playerView.onPause();
			LogUtil.info("M4DPlayerActivity", "onPause", "executeCommand Stop");
			Util.executeCommand(PlayerCommand.Stop, "");
		}
		M4DWatchdogService.stop(this);
		// The activity finishes on every pause, so a later return goes through onCreate again.
		if (!this.isFinishing())
		{
			LogUtil.info("M4DPlayerActivity", "onPause", "Forcing the player to finish");
			this.finish();
		}
		else
		{
			LogUtil.info("M4DPlayerActivity", "onPause", "M4DPlayerActivity is finishing");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The bars are hidden at once. The listener then receives any later visibility changes.
		hideSystemUiDelayed(0);
		playerView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
		// onPause stops the watchdog, so a watchdog that is stopped or still stopping is started
		// again here.
		if (!M4DWatchdogService.isRunning() || M4DWatchdogService.isStopping())
			M4DWatchdogService.start();
		M4DWatchdogService.setPlaying(true);
		if (playerStarted)
		{
			playerView.onResume();
			LogUtil.info("M4DPlayerActivity", "onResume", "executeCommand Start");
			// Start is sent only when the view exists, and daydream mode is then turned off so the
			// upgrade receiver may reopen the config.
			Util.executeCommand(PlayerCommand.Start, "");
			
			// Force daydream mode off
			M4DConfigPreferenceFragment.setDaydreamMode(false);
		}
	}
}
