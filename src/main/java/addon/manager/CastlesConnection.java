/*
 * Receives the bind callbacks for one CastlesAddon and keeps its service field in step with the
 * connection state.
 */
package addon.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.remote.CastlesStub;

/**
 * Hands the bound Castles addon service to its owner.
 */
class CastlesConnection implements ServiceConnection {
	final static String TAG = "addonmanager";

	final CastlesAddon owner;
	
	CastlesConnection(CastlesAddon owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService )
	{
		Log.i(TAG, "AddonCastles onServiceConnected");
		owner.service = CastlesStub.asInterface(boundService);

		// Runs after the proxy is stored, so the saved log flag reaches the service and the
		// callback hook sees a live service.
		owner.setLogEnabled(owner.logActivated);
		owner.launchCallback();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		Log.i(TAG, "AddonCastles onServiceDisconnected");
		owner.service = null;
	}
}
