package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of MotorolaService: the add-on extends it, the app reaches it through asInterface.
 */
public abstract class MotorolaStub extends Binder implements MotorolaService
{
	static final String DESCRIPTOR = "app.remote.MotorolaService";
	static final int TRANSACTION_getName = FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_setEnabled = FIRST_CALL_TRANSACTION + 1;

	public MotorolaStub()
	{
		attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Returns the local service, or a proxy to the remote one; null for a null binder.
	 */
	public static MotorolaService asInterface(IBinder binder)
	{
		if (binder == null)
			return null;
		IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		if (local instanceof MotorolaService)
			return (MotorolaService)local;
		return new Proxy(binder);
	}

	@Override
	public IBinder asBinder()
	{
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch (code)
		{
			case TRANSACTION_getName:
				data.enforceInterface(DESCRIPTOR);
				String name = getName();
				reply.writeNoException();
				reply.writeString(name);
				return true;
			case TRANSACTION_setEnabled:
				data.enforceInterface(DESCRIPTOR);
				setEnabled(data.readInt() != 0);
				reply.writeNoException();
				return true;
		}
		return super.onTransact(code, data, reply, flags);
	}

	private static class Proxy implements MotorolaService
	{
		private final IBinder remote;

		Proxy(IBinder remote)
		{
			this.remote = remote;
		}

		@Override
		public IBinder asBinder()
		{
			return remote;
		}

		@Override
		public String getName() throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				remote.transact(TRANSACTION_getName, data, reply, 0);
				reply.readException();
				return reply.readString();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}

		@Override
		public void setEnabled(boolean enabled) throws RemoteException
		{
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(enabled ? 1 : 0);
				remote.transact(TRANSACTION_setEnabled, data, reply, 0);
				reply.readException();
			}
			finally
			{
				reply.recycle();
				data.recycle();
			}
		}
	}
}
