package app.remote;

import android.os.IBinder;

/**
 * Binder side of MotorolaService: the add-on extends it, the app reaches it through asInterface.
 */
public abstract class MotorolaStub extends AddonStub implements MotorolaService
{
	public MotorolaStub()
	{
		super(MotorolaService.class);
	}

	public static MotorolaService asInterface(IBinder binder)
	{
		return asInterface(binder, MotorolaService.class);
	}
}
