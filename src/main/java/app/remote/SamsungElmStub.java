package app.remote;

import android.os.IBinder;

/**
 * Binder side of SamsungElmService: the add-on extends it, the app reaches it through asInterface.
 */
public abstract class SamsungElmStub extends AddonStub implements SamsungElmService
{
	public SamsungElmStub()
	{
		super(SamsungElmService.class);
	}

	public static SamsungElmService asInterface(IBinder binder)
	{
		return asInterface(binder, SamsungElmService.class);
	}
}
