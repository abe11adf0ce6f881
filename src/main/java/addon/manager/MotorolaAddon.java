/*
 * Connects to the Motorola addon service by explicit component and forwards name and log-state
 * calls to it. It keeps its own appContext field, used for the logging setup and for rebinds, and
 * its setLogEnabled writes no debug trace line.
 */
package addon.manager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import app.remote.MotorolaService;

public class MotorolaAddon extends AddonManager
{
	 /**
	  * Only MotorolaConnection sets and clears this; it is null before the first connect.
	  */
	 MotorolaService service;
	 private Context appContext;
	
	public MotorolaAddon(Context context)
	{
		super(context);
		
		Log.i(TAG, "AddonMotorola new instance");
		appContext=context;
		connection = new MotorolaConnection(this);
		bindToService(context);
	}
	
	private void bindToService(Context context)
	{
		Intent i = new Intent();
		
        i.setClassName("com.almevel.addon.motorola", "com.almevel.addon.RemoteServiceMotorola");
		
		AddonLog.logDebug("AddonDefault.java", "bindToService", " bind to com.almevel.addon.motorola" + "/com.almevel.addon.RemoteServiceMotorola");
		// Asynchronous: the service field is filled later in
		// MotorolaConnection.onServiceConnected.
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public String getName() 
	{
		try 
		{
			// An unbound service surfaces as a NullPointerException, which getName logs and turns
			// into a null result without rebinding.
			return service.getName();
		}
		catch (RemoteException ex)
		{
			AddonLog.logError("AddonMotorola.java", "getName", "Service bind KO" + "=>" + ex.toString());
		}
		catch (NullPointerException ex)
		{
			AddonLog.logError("AddonMotorola.java", "getName", "Service bind NullPointerException KO" + "=>" + ex.toString());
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
			// Rebinds when the service is not connected; the connection re-sends the flag stored
			// above once it connects.
			bindToService(appContext);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
