/*
 * Receives the bind callbacks for one DefaultAddon and stores or clears its service proxy to
 * match.
 */
package addon.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.remote.RemoteServiceStub;

/**
 * Hands the bound default addon service to its owner.
 */
class DefaultConnection implements ServiceConnection {
	final static String TAG = "addonmanager";

	final DefaultAddon owner;
	
	DefaultConnection(DefaultAddon owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService )
	{
		Log.i(TAG, "AddonDefault onServiceConnected");
		 // Converts the raw binder into the RemoteService interface the owner calls.
		 owner.service = RemoteServiceStub.asInterface(boundService);

         // Re-sends the saved log flag now that the service exists, then runs the owner's callback
         // hook.
         owner.setLogEnabled(owner.logActivated);
         owner.launchCallback();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		Log.i(TAG, "AddonDefault onServiceDisconnected");
		 owner.service = null;
	}
}
