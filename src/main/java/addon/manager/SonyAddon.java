/*
 * Connects to the Sony addon service by explicit component and forwards name and log-state calls
 * to it. Only SonyConnection sets and clears the service field; getName answers null while it is
 * unset, and setLogEnabled rebinds instead.
 */
package addon.manager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.remote.SonyService;

public class SonyAddon extends AddonManager
{
	SonyService service = null;

	public SonyAddon(Context context)
	{
		super(context);

		Log.i(TAG, "AddonSony new instance");

		this.context = context;
		// Must be created before bindToService passes it to bindService.
		connection = new SonyConnection(this);
		bindToService(context);
	}

	private void bindToService(Context context)
	{
		Intent i = new Intent();

		i.setClassName("com.almevel.addon.sony", "com.almevel.addon.RemoteServiceSony");

		Log.i(TAG, "AddonSony bindToService to com.almevel.addon.sony/com.almevel.addon.RemoteServiceSony");
		// BIND_AUTO_CREATE starts the service if needed; the service field is filled later in
		// onServiceConnected.
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public String getName() 
	{
		try 
		{
			return service.getName();
		}
		catch (RemoteException ex)
		{
			AddonLog.logError("AddonSony.java", "getName", "Service bind KO" + "=>" + ex.toString());
		}
		catch (NullPointerException ex)
		{
			AddonLog.logError("AddonSony.java", "getName", "Service bind NullPointerException KO" + "=>" + ex.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean isAvailable()
	{
		return true;

	}

	/**
	 * Activates logging for the addon.
	 */

	public void setLogEnabled(boolean logActivated)
	{
		this.logActivated = logActivated;
		// Sets the shared trace state in AddonLog before the service is told, so local tracing
		// changes even if the service is unbound.
		AddonLog.setLogging(context, logActivated);
		AddonLog.logDebug("AddonSony.java", "setJavaLog", "mLogActivated =>" + this.logActivated);

		try
		{
			service.setEnabled(logActivated);
			Log.d(TAG, "Service bind OK ");
		} 
		catch (RemoteException ex) 
		{
			Log.e(TAG, "Service bind KO RemoteException =>" + ex.toString());
			ex.printStackTrace();
		}
		catch (NullPointerException ex) 
		{
			Log.e(TAG, "Service bind KO NullPointerException =>" + ex.toString());
			ex.printStackTrace();
			// SonyConnection re-sends the flag stored above once this rebind connects.
			bindToService(context);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
