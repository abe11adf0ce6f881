/*
 * Background service that carries player commands. The static start and stop track a single
 * service intent. onCreate stores the application context for doScreenshot and, on API 26+, moves
 * the service to the foreground with a notification. onStartCommand reads the "command" extra and
 * runs each matching action; with no command it opens the config activity unless the player is
 * already active.
 */
package com.almevel.m4dplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.SafeIntentUtil;
import com.almevel.m4dplayer.util.Util;

import screen.control.ScreenControl;

public class M4DPlayerService extends Service
{
	/**
	 * Broadcast action that M4DPlayerActivity listens for in order to finish itself.
	 */
	public static final String ACTION_FINISH_PLAYER = "com.almevel.m4dplayer.FINISH_PLAYER";

	/**
	 * Non-null between start and stop. While it is set, start does nothing, so repeated calls do
	 * not start the service again.
	 */
	private static Intent serviceIntent;
	/**
	 * Null until onCreate runs, in which case doScreenshot only logs a warning.
	 */
	private static Context appContext;

	private synchronized static void setAppContext(Context ctx)
	{
		M4DPlayerService.appContext = ctx;
	}

	public static void start(Context context)
	{
		if (serviceIntent == null)
		{
			serviceIntent = new Intent(context, M4DPlayerService.class);
			serviceIntent.putExtra("command", "startService");
			// On API 26+ the service must call startForeground soon after this; onCreate does
			// that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				LogUtil.info("M4DPlayerService", "start", "Start foreground service");
				context.startForegroundService(serviceIntent);
			}
			else
			{
				LogUtil.info("M4DPlayerService", "start", "Start service");
				context.startService(serviceIntent);
			}
		}
	}

	public static void stop(Context context)
	{
		LogUtil.info("M4DPlayerService", "stop", "Stop service.");
		if (serviceIntent != null)
		{
			context.stopService(serviceIntent);
			// Cleared so that the next start call starts the service again.
			serviceIntent = null;
		}
	}

	public static void doScreenshot()
	{
		if (appContext != null)
		{
			LogUtil.debug("M4DPlayerService", "doScreenshot", "Ask for screenshot");
			ScreenshotHelper.captureAsync(appContext);
		}
		else
		{
			LogUtil.warning("M4DPlayerService", "doScreenshot", "Can't screenshot : No application context");
		}
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		LogUtil.info("M4DPlayerService", "onCreate", "Service created");

		setAppContext(getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			LogUtil.info("M4DPlayerService", "onCreate", "Start foreground");
			Util.createNotificationChannel(this, "M4DPlayerService", "M4DPlayerService notification", "M4DPlayerService notification");
			// The notification uses a fixed id, so the same notification is replaced rather than
			// added again.
			startForeground(731370625,
					Util.buildNotification(this, "M4DPlayerService", getResources().getString(R.string.service_notification_title)));
		}
	}

	@Override
	public void onDestroy()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Removes the notification along with leaving the foreground, then deletes its
			// channel.
			stopForeground(true);
			Util.deleteNotificationChannel(this, "M4DPlayerService");
		}
		LogUtil.info("M4DPlayerService", "onDestroy", "Service done");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogUtil.verbose("M4DPlayerService", "onStartCommand", "Service started");
		
		String cmd = null;
		if (intent != null)
		{
			cmd = SafeIntentUtil.getStringExtraSafe(intent, "command");
		}
		if (cmd == null)
			cmd = "";
		// A null, empty or literal two-quote command counts as no command and leads to the launch
		// branch.
		if (!cmd.isEmpty() && !cmd.equalsIgnoreCase("\"\""))
		{
			LogUtil.info("M4DPlayerService", "onStartCommand", "Starting a new service to execute the command: " + cmd);
			// Each check is separate and case-insensitive, except screencontrol, which is a
			// case-sensitive prefix match.
			if (cmd.equalsIgnoreCase("kill"))
			{
				if (!M4DWatchdogService.isRunning())
					M4DWatchdogService.start();

				stopSelf(startId);
				// The watchdog is started before the process is killed.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			if (cmd.equalsIgnoreCase("stop"))
			{
				// Moving the config task to the back also moves the player activity, whose onPause
				// then finishes it.
				if(M4DConfigActivity.instance != null) {
					LogUtil.info("M4DPlayerService", "onStartCommand", "Closing M4DConfigActivity and other activities in the same task (for instance M4DPlayerActivity)");
					M4DWatchdogService.stop(this);
					M4DConfigActivity.instance.moveTaskToBack(true);
				}
				else
				{
					LogUtil.warning("M4DPlayerService", "onStartCommand", "Couldn't close M4DConfigActivity because `M4DConfigActivity.mInstance` is null (`M4DPlayerActivity.mInstance` = " + M4DPlayerActivity.instance + ")");
				}
			}
			if (cmd.equalsIgnoreCase("update"))
			{
				Util.executeCommand(PlayerCommand.Update, "");
			}
			if (cmd.equalsIgnoreCase("consolidate"))
			{
				Util.executeCommand(PlayerCommand.Consolidate, "");
			}
			if (cmd.equalsIgnoreCase("initInfos"))
			{
				Util.executeCommand(PlayerCommand.InitInfos, "");
			}
			if (cmd.equalsIgnoreCase("purge"))
			{
				Util.executeCommand(PlayerCommand.Purge, "");
			}
			if (cmd.equalsIgnoreCase("screenshot"))
			{
				ScreenshotHelper.captureAsync(getApplicationContext());
			}
			if (cmd.startsWith("screencontrol"))
			{
				// The whole intent is handed to ScreenControl, which reads its own parameters from
				// it.
				new ScreenControl(intent).execute(getApplicationContext(), 0L);
			}
		}
		else
		{
			LogUtil.info("M4DPlayerService", "onStartCommand", "Starting a new service to launch the player");
			if (!M4DClientApplication.playerActive)
			{
				Intent runIntent = new Intent(getApplicationContext(), M4DConfigActivity.class);
				runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(runIntent);
			}
			else
			{
				LogUtil.info("M4DPlayerService", "onStartCommand", "Player is already running");
			}
		}
		// On API 26+ the service stays sticky. Older versions stop after each command and ask for
		// the intent to be redelivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return Service.START_STICKY;
		else
		{
			stopSelf(startId);
			return Service.START_REDELIVER_INTENT;
		}
	}
}
