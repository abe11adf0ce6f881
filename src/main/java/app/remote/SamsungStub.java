package app.remote;

import android.os.IBinder;

/**
 * Binder side of SamsungService: the add-on extends it, the app reaches it through asInterface.
 */
public abstract class SamsungStub extends AddonStub implements SamsungService
{
	public SamsungStub()
	{
		super(SamsungService.class);
	}

	public static SamsungService asInterface(IBinder binder)
	{
		return asInterface(binder, SamsungService.class);
	}
}
