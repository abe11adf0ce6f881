package app.remote;

import android.os.IBinder;

/**
 * Client side of SamsungService: the app reaches the add-on's service through asInterface.
 */
public abstract class SamsungStub
{
	public static SamsungService asInterface(IBinder binder)
	{
		return AddonStub.asInterface(binder, SamsungService.class);
	}
}
