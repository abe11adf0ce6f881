package app.remote;

import android.os.IBinder;

/**
 * Client side of CastlesService: the app reaches the add-on's service through asInterface.
 */
public abstract class CastlesStub
{
	public static CastlesService asInterface(IBinder binder)
	{
		return AddonStub.asInterface(binder, CastlesService.class);
	}
}
