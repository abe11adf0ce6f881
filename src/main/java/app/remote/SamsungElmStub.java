package app.remote;

import android.os.IBinder;

/**
 * Client side of SamsungElmService: the app reaches the add-on's service through asInterface.
 */
public abstract class SamsungElmStub
{
	public static SamsungElmService asInterface(IBinder binder)
	{
		return AddonStub.asInterface(binder, SamsungElmService.class);
	}
}
