package app.remote;

import android.os.IBinder;

/**
 * Client side of SonyService: the app reaches the add-on's service through asInterface.
 */
public abstract class SonyStub
{
	public static SonyService asInterface(IBinder binder)
	{
		return AddonStub.asInterface(binder, SonyService.class);
	}
}
