package com.almevel.m4dplayer.util;

import com.almevel.util.TraceLog;

/**
 * The player's log: logcat always, and TraceLog's trace files when tracing is on
 * (logEnabled forces it on).
 */
public abstract class LogUtil extends TraceLog
{
	private static final String TAG = "m4dplayer";

	public static boolean logEnabled = false;

	public static void verbose(String className, String funcName, String msg)
	{
		log(className, funcName, "VERBOSE", msg);
	}

	public static void debug(String className, String funcName, String msg)
	{
		log(className, funcName, "DEBUG", msg);
	}

	public static void info(String className, String funcName, String msg)
	{
		log(className, funcName, "INFO", msg);
	}

	public static void warning(String className, String funcName, String msg)
	{
		log(className, funcName, "WARNING", msg);
	}

	public static void error(String className, String funcName, String msg)
	{
		log(className, funcName, "ERROR", msg);
	}

	private static void log(String className, String funcName, String level, String msg)
	{
		if (logEnabled) {
			traceEnabled = true;
			// Trace files go to the app's tmp folder, as the add-on manager's do.
			if (traceDir == null && Util.getContext() != null)
				traceDir = getTempDir(Util.getContext());
		}
		trace(TAG, className, funcName, level, msg);
	}
}
