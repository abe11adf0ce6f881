/*
 * Receives the bind callbacks for one SamsungElmAddon, storing the service proxy on connect and
 * clearing it on disconnect.
 */
package addon.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.remote.SamsungElmStub;

/**
 * Hands the bound Samsung ELM addon service to its owner.
 */
class SamsungElmConnection implements ServiceConnection {
	final static String TAG = "addonmanager";

	final SamsungElmAddon owner;
	
	SamsungElmConnection(SamsungElmAddon owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService )
	{
		Log.i(TAG, "AddonSamsungELM onServiceConnected AIDL");
		owner.service = SamsungElmStub.asInterface(boundService);

		// Needs the proxy stored first: setLogEnabled calls the service and would otherwise take
		// its rebind path.
		owner.setLogEnabled(owner.logActivated);
		owner.launchCallback();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		Log.i(TAG, "AddonSamsungELM onServiceDisconnected AIDL");
		// Later calls then take the owner's null path.
		owner.service = null;
	}
}
