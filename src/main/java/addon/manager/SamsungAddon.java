/*
 * Connects to the Samsung addon service and forwards name and log-state calls to it. It finds the
 * service by an intent action limited to the addon package rather than by class name. Only
 * RemoteException and NullPointerException are caught here, so other runtime exceptions from the
 * service reach the caller.
 */
package addon.manager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.remote.SamsungService;

public class SamsungAddon extends AddonManager
{
	/**
	 * Only SamsungConnection sets and clears this.
	 */
	SamsungService service;
	private Context appContext;

	public SamsungAddon(Context context)
	{
		super(context);
		
		Log.i(TAG, "AddonSamsung new instance");
		
		this.appContext = context;
		connection = new SamsungConnection(this); 
		bindToService(context);
	}
	
	private void bindToService(Context context)
	{
		Intent i = new Intent();
		
	    i.setAction("com.almevel.addon.samsung.RemoteServiceSamsung");
	    // Limiting the action intent to one package makes it explicit, so only the Samsung addon
	    // can answer it.
	    i.setPackage("com.almevel.addon.samsung");
		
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
			AddonLog.logError("AddonSamsung.java", "getName", "Service bind KO" + "=>" + ex.toString());
		}
		catch (NullPointerException ex)
		{
			AddonLog.logError("AddonSamsung.java", "getName", "Service bind NullPointerException KO" + "=>" + ex.toString());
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
		AddonLog.setLogging(appContext, logActivated);
		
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
			// Rebinds when the service is not yet connected.
			bindToService(appContext);
		}
	}
}
