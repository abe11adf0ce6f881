/*
 * Talks to whichever installed package first matches the addon prefix, binding to the fixed
 * RemoteService class inside it. Unlike the vendor classes, getName calls bindToService again when
 * the service field is still null, as do queryList and setLogEnabled. queryList asks the service
 * only when the addon package reports versionCode 3 or higher and otherwise returns null.
 */
package addon.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import app.remote.RemoteService;

import java.util.List;

public class DefaultAddon extends AddonManager
{
	RemoteService service = null;
	
	public DefaultAddon(Context context)
	{
		super(context);
		
		Log.i(TAG, "AddonDefault new instance");
		
		this.context = context;
		connection = new DefaultConnection(this); 
		bindToService(context);
	}
	
	private void bindToService(Context context)
	{
		Intent i = new Intent();
		String packageAddon = findAddonPackage(context);
		// With no matching package nothing is bound, so the service field stays null and every
		// call falls into its null path.
		if (packageAddon != null)
		{
	        i.setClassName(packageAddon, "com.almevel.addon.RemoteService");
			
			AddonLog.logDebug("AddonDefault.java", "bindToService", " bind to " + packageAddon + "/com.almevel.addon.RemoteService");
			context.bindService(i, connection, Context.BIND_AUTO_CREATE);
		}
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
			AddonLog.logError("AddonDefault.java", "getName", "Service bind KO" + "=>" + ex.toString());
		}
		catch (NullPointerException ex)
		{
			AddonLog.logError("AddonDefault.java", "getName", "Service bind NullPointerException KO" + "=>" + ex.toString());
			bindToService(context);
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
	 * Queries the list from the addon service; only addon versions 3 and above support it.
	 */
	@Override
	public List queryList(String namePrefix, String listNumType, long restrictionMask)
	{
		PackageManager pm = context.getPackageManager();

		// Stays 2 if the package lookup throws, which skips the service call below.
		int version = 2;
		try
		{
			PackageInfo packInfo = pm.getPackageInfo(AddonManager.findAddonPackage(context), 0);
			version = packInfo.versionCode;
		}
		catch (Exception e) { }

		List result = null;
		// For example, versionCode 2 returns null at once, while 3 passes the list arguments to
		// queryNames.
		if (version >= 3)
		{
			try 
			{
				result = service.queryNames(namePrefix, listNumType, restrictionMask);
				// result is assigned before this line, so an empty list still gets returned after
				// the IndexOutOfBoundsException, while a null list raises NullPointerException
				// here and triggers a rebind.
				Log.d(TAG, "Service bind OK =>" + (String)result.get(0));
			}
			catch (RemoteException ex)
			{
				Log.e(TAG, "Service bind KO =>" + ex.toString());
				ex.printStackTrace();
			}
			catch (NullPointerException ex)
			{
				// Reached when the service is not yet bound; the method then returns null.
				bindToService(context);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}

	
	public void setLogEnabled(boolean logActivated) 
	{
		this.logActivated = logActivated;
		AddonLog.setLogging(context, logActivated);
		
		AddonLog.logDebug("AddonDefault.java", "setJavaLog", "mLogActivated =>" + this.logActivated);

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
			bindToService(context);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
