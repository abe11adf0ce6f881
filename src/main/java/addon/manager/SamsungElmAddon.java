/*
 * Connects to the Samsung ELM addon service by explicit component and forwards name and log-state
 * calls to it. Its setLogEnabled only stores the flag and tells the service; unlike the other
 * addon classes it does not call AddonLog.setLogging, so local tracing is left as it is.
 */
package addon.manager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.remote.SamsungElmService;

public class SamsungElmAddon extends AddonManager
{
	/**
	 * Null until SamsungElmConnection stores the proxy.
	 */
	SamsungElmService service;
	private Context appContext;

	public SamsungElmAddon(Context context)
	{
		super(context);
		
		Log.i(TAG, "AddonSamsungELM new instance AIDL");
		
		appContext = context;
		connection = new SamsungElmConnection(this); 
		bindToService(context);
	}
	
	private void bindToService(Context context)
	{
		Intent i = new Intent();

        i.setClassName("com.almevel.addon.samsung.elm", "com.almevel.addon.RemoteServiceSamsungELM");

		Log.i(TAG, "AddonSamsungELM bindToService to com.almevel.addon.samsung.elm/com.almevel.addon.RemoteServiceSamsungELM");
		// Asynchronous; the service field is filled later in onServiceConnected.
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
			AddonLog.logError("AddonSamsungELM.java", "getName", "Service bind KO" + "=>" + ex.toString());
		}
		catch (NullPointerException ex)
		{
			AddonLog.logError("AddonSamsungELM.java", "getName", "Service bind NullPointerException KO" + "=>" + ex.toString());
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

		try
		{
			service.setEnabled(logActivated);
			Log.d(TAG, "Service bind OK ");
		} 
		catch (RemoteException ex) 
		{
			// Logs only the exception message, with no stack trace.
			Log.e(TAG, "Service bind KO RemoteException =>" + ex.getMessage());
		}
		catch (NullPointerException ex) 
		{
			Log.e(TAG, "Service bind KO NullPointerException =>" + ex.getMessage());
			// Rebinds when the service is not yet connected; the connection re-sends the stored
			// flag afterwards.
			bindToService(appContext);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
