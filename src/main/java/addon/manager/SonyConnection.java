/*
 * Receives the bind callbacks for one SonyAddon, storing the service proxy on connect and clearing
 * it on disconnect.
 */
package addon.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.remote.SonyStub;

/**
 * Hands the bound Sony addon service to its owner.
 */
class SonyConnection implements ServiceConnection {
	final static String TAG = "addonmanager";

	final SonyAddon owner;
	
	SonyConnection(SonyAddon owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService )
	{
		Log.i(TAG, "AddonSony onServiceConnected");
		 owner.service = SonyStub.asInterface(boundService);

         // Pushes the saved log flag and then runs the callback hook, both after the proxy is set.
         owner.setLogEnabled(owner.logActivated);
         owner.launchCallback();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		Log.i(TAG, "AddonSony onServiceDisconnected");
		 // Later calls then take the owner's null path.
		 owner.service = null;
	}
}
