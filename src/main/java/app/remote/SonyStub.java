package app.remote;

import android.os.IBinder;

/**
 * Binder side of SonyService: the add-on extends it, the app reaches it through asInterface.
 */
public abstract class SonyStub extends AddonStub implements SonyService
{
	public SonyStub()
	{
		super(SonyService.class);
	}

	public static SonyService asInterface(IBinder binder)
	{
		return asInterface(binder, SonyService.class);
	}
}
