/*
 * Chooses and keeps one addon manager for the whole process. getInstance reads the device
 * manufacturer and checks which addon packages are installed. It then builds the subclass for that
 * vendor, a DefaultAddon when any package carries the addon prefix, or this base class as a
 * fallback whose getName, isAvailable and queryList return null, false and null. Each subclass
 * binds to its service from its constructor and uses the connection, context and logActivated
 * fields declared here; its connection re-sends logActivated whenever the service connects.
 */
package addon.manager;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class AddonManager
{
	final protected static String TAG = "addonmanager";

	/**
	 * Created once under the class lock and never cleared here, so every later call returns the
	 * same object whatever context it passes.
	 */
	protected static AddonManager instance;
	/**
	 * Each subclass assigns this before it calls bindService; it stays null in the base fallback.
	 */
	protected ServiceConnection connection = null;
	protected Context context;
	
	/**
	 * Last requested log state, kept so it can be pushed to the service once the asynchronous bind
	 * completes.
	 */
	protected Boolean logActivated = false;

	//constructor
	public AddonManager(Context context)
	{
		this.context = context;
	}
	
	/*************************************************************************
	 * Returns the first installed package whose name starts with the addon prefix.
	 *
	 * @param context
	 * @return Addon package name, or null if none is installed
	 *
	 * *************************************************************************/
	public static String findAddonPackage(Context context)
	{
		Log.d(TAG, "AddonManager::getConstructorAddonInstalled AIDL");

		PackageManager pm = context.getPackageManager();
		// The first match in the order PackageManager returns wins, so with several addon packages
		// installed the result depends on that order.
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		String packageName = null;
	
		for (int i = 0; i < packages.size(); i++)
		{
			// A prefix match, so vendor packages such as com.almevel.addon.sony count as well.
			if (packages.get(i).packageName.startsWith("com.almevel.addon"))
			{
				packageName = packages.get(i).packageName;
				break;
			}
		}
		
		Log.d(TAG, "AddonManager::getConstructorAddonInstalled AIDL result=" + packageName);
		return packageName;
	}
	
	/**
	 * singleton instance
	 */
	static public AddonManager getInstance(Context context)
	{
		Log.d(TAG, "AddonManager::getInstance AIDL");

		// The unlocked check skips the lock once the singleton exists; the repeated check inside
		// the lock stops two racing threads from each building one.
		if (null == instance && context != null)
		{
			Log.d(TAG, "AddonManager::getInstance create AIDL");
			// The instance and its service bindings hold the application context, not the caller's
			// context.
			Context appContext = context.getApplicationContext();

			synchronized(AddonManager.class)
			{
				if (instance == null)
				{	
					String manufacturer = android.os.Build.MANUFACTURER;
					Log.i(TAG, "getInstance create AIDL Build.MANUFACTURER[" + manufacturer + "]");
					Log.i(TAG, "getInstance create AIDL AddonSamsung[" + isPackageInstalled(appContext, "com.almevel.addon.samsung") + "]");
					Log.i(TAG, "getInstance create AIDL AddonSamsungELM[" + isSamsungElmInstalled(appContext) + "]");
					Log.i(TAG, "getInstance create AIDL AddonMotorola[" + isPackageInstalled(appContext, "com.almevel.addon.motorola") + "]");
					Log.i(TAG, "getInstance create AIDL AddonSony[" + isPackageInstalled(appContext, "com.almevel.addon.sony") + "]");
					Log.i(TAG, "getInstance create AIDL AddonCastles[" + isPackageInstalled(appContext, "com.almevel.addon.castles") + "]");
                    Log.i(TAG, "getInstance create AIDL AddonDefault[" + AddonManager.findAddonPackage(appContext) + "]");

					Log.i(TAG,"getInstance  AddonMotorola Build.MANUFACTURER ="+manufacturer);
					// Pick the addon matching the manufacturer, else the default addon, else this base manager
					if (manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("samsung")
							&& isPackageInstalled(appContext, "com.almevel.addon.samsung"))
					{
						Log.i(TAG, "getInstance return new AddonSamsung AIDL");
						instance = new SamsungAddon(appContext);
					}
					else if (manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("samsung")
							&& isPackageInstalled(appContext, "com.almevel.addon.samsung.elm"))
					{
						Log.i(TAG, "getInstance return new AddonSamsungELM AIDL");
						instance = new SamsungElmAddon(appContext);
					}
					else if ((manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("motorola")||
							manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("zebra"))
							&& isPackageInstalled(appContext, "com.almevel.addon.motorola"))
					{
						Log.i(TAG, "getInstance return new AddonMotorola AIDL");
						instance = new MotorolaAddon(appContext);
					}
					else if (manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("sony")
					        && isPackageInstalled(appContext, "com.almevel.addon.sony"))
					{
						Log.i(TAG, "getInstance return new AddonSony AIDL");
						instance = new SonyAddon(appContext);
					}
                    else if (manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("castles")
                            && isPackageInstalled(appContext, "com.almevel.addon.castles"))
                    {
                        Log.i(TAG, "getInstance return new AddonCastles AIDL");
                        instance = new CastlesAddon(appContext);
                    }
					else if (AddonManager.findAddonPackage(appContext) != null)
					{
						Log.i(TAG, "getInstance return new AddonDefault AIDL");
						instance = new DefaultAddon(appContext);
					}
					else
					{
						Log.i(TAG, "getInstance return new AddonManager AIDL");
						instance = new AddonManager(appContext);		
					}
				}
			}
		}

		// bindService is asynchronous, so right after creation the service is normally still null
		// and a subclass getName returns null here.
		Log.d(TAG, "AddonManager::getInstance AIDL " + instance.getName());
		return instance;
    }

	/**
	 * Method that returns true if the given package is installed
	 */
	public static Boolean isPackageInstalled(Context context, String addonPackage)
	{
		boolean ret = false;
		PackageManager pkgmanager = context.getPackageManager();
		try {
			// Used only as an existence probe: getPackageInfo throws NameNotFoundException for a
			// package that is not installed.
			pkgmanager.getPackageInfo(addonPackage, PackageManager.GET_META_DATA);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Method that returns true if the SamsungElm Addon is installed on a Samsung device
	 */
	public static Boolean isSamsungElmInstalled(Context context)
	{
		boolean ret = false;
		String manufacturer = android.os.Build.MANUFACTURER;
		// On other manufacturers this returns false even if the ELM package is installed.
		if (manufacturer.toLowerCase(java.util.Locale.ENGLISH).contains("samsung"))
		{
			PackageManager pkgmanager = context.getPackageManager();
			try {
				pkgmanager.getPackageInfo("com.almevel.addon.samsung.elm", PackageManager.GET_META_DATA);
				ret = true;
			} catch (PackageManager.NameNotFoundException e) {
				ret = false;
			}
		}
		return ret;
	}

	// for derived implementations
	public String getName() { return null; }
	/**
	 * The base fallback reports false; every subclass shown overrides this to true.
	 */
	public boolean isAvailable() { return false; }
	/**
	 * Hook that every connection class calls right after storing the service proxy and pushing the
	 * log flag.
	 */
	protected void launchCallback() { Log.i(TAG," NO launchCallback()"); }

	/**
	 * Queries a list from the addon service; the base manager returns null.
	 */
	public List queryList(String namePrefix, String listNumType, long restrictionMask) { return null; }

}
