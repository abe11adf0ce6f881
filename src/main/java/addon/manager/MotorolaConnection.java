/*
 * Receives the bind callbacks for one MotorolaAddon, storing the service proxy on connect and
 * clearing it on disconnect.
 */
package addon.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.remote.MotorolaStub;

/**
 * Hands the bound Motorola addon service to its owner.
 */
class MotorolaConnection implements ServiceConnection {
	final static String TAG = "addonmanager";

	final MotorolaAddon owner;
	
	MotorolaConnection(MotorolaAddon owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService )
	{
		Log.i(TAG, "AddonMotorola onServiceConnected");
		 owner.service = MotorolaStub.asInterface(boundService);

         // Order matters: the proxy must be stored first, since setLogEnabled calls the service
         // and would otherwise rebind.
         owner.setLogEnabled(owner.logActivated);
         owner.launchCallback();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		Log.i(TAG, "AddonMotorola onServiceDisconnected");
		 // Later calls then take the owner's null path.
		 owner.service = null;
	}
}
