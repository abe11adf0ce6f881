package app.remote;

import android.os.IBinder;

/**
 * Client side of MotorolaService: the app reaches the add-on's service through asInterface.
 */
public abstract class MotorolaStub
{
	public static MotorolaService asInterface(IBinder binder)
	{
		return AddonStub.asInterface(binder, MotorolaService.class);
	}
}
