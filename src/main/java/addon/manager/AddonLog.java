package addon.manager;

import android.content.Context;

import com.almevel.util.TraceLog;

public abstract class AddonLog extends TraceLog
{
	/**
	 * Logs an error message under the addon manager tag.
	 */
	public static void logError(String className, String funcName, String msg)
	{
		logError("addonmanager", className, funcName, msg);
	}
	
	/**
	 * Logs an information message under the addon manager tag.
	 */
	public static void logDebug(String className, String funcName, String msg)
	{
		logInfo("addonmanager", className, funcName, msg);
	}
	
	/**
	 * Enables or disables tracing and sets the trace directory.
	 *
	 * @param context   Application context
	 * @param logActivated Log trace activated.
	 */
	public static void setLogging(Context context, Boolean logActivated){
		traceEnabled = logActivated;
		traceDir = getTempDir(context);
	}
}
