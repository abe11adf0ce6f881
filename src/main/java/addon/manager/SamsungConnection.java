/*
 * Receives the bind callbacks for one SamsungAddon, storing the service proxy on connect and
 * clearing it on disconnect.
 */
package addon.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.remote.SamsungStub;

/**
 * Hands the bound Samsung addon service to its owner.
 */
class SamsungConnection implements ServiceConnection {
	final static String TAG = "addonmanager";

	final SamsungAddon owner;
	
	SamsungConnection(SamsungAddon owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService )
	{
		Log.i(TAG, "AddonSamsung onServiceConnected");
		owner.service = SamsungStub.asInterface(boundService);

		// Pushes the log flag saved before binding finished, then runs the owner's callback hook
		// with the service in place.
		owner.setLogEnabled(owner.logActivated);
		owner.launchCallback();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		Log.i(TAG, "AddonSamsung onServiceDisconnected");
		owner.service = null;
	}
}
