package app.remote;

import android.os.IBinder;

/**
 * Binder side of CastlesService: the add-on extends it, the app reaches it through asInterface.
 */
public abstract class CastlesStub extends AddonStub implements CastlesService
{
	public CastlesStub()
	{
		super(CastlesService.class);
	}

	public static CastlesService asInterface(IBinder binder)
	{
		return asInterface(binder, CastlesService.class);
	}
}
