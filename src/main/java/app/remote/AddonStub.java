package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side shared by the add-on services that hold only getName and setEnabled;
 * the descriptor is the service interface's name.
 */
abstract class AddonStub extends Binder implements IInterface
{
	static final int TRANSACTION_getName = FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_setEnabled = FIRST_CALL_TRANSACTION + 1;

	private final String descriptor;

	AddonStub(Class<? extends IInterface> type)
	{
		descriptor = type.getName();
		attachInterface(this, descriptor);
	}

	public abstract String getName() throws RemoteException;

	public abstract void setEnabled(boolean enabled) throws RemoteException;

	/**
	 * Returns the local service, or a proxy to the remote one; null for a null binder.
	 */
	static <T extends IInterface> T asInterface(IBinder binder, Class<T> type)
	{
		if (binder == null)
			return null;
		IInterface local = binder.queryLocalInterface(type.getName());
		if (type.isInstance(local))
			return type.cast(local);
		return type.cast(new Proxy(binder, type.getName()));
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
				data.enforceInterface(descriptor);
				String name = getName();
				reply.writeNoException();
				reply.writeString(name);
				return true;
			case TRANSACTION_setEnabled:
				data.enforceInterface(descriptor);
				setEnabled(data.readInt() != 0);
				reply.writeNoException();
				return true;
		}
		return super.onTransact(code, data, reply, flags);
	}

	private static class Proxy implements CastlesService, MotorolaService, SamsungService, SamsungElmService, SonyService
	{
		private final IBinder remote;
		private final String descriptor;

		Proxy(IBinder remote, String descriptor)
		{
			this.remote = remote;
			this.descriptor = descriptor;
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
				data.writeInterfaceToken(descriptor);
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
				data.writeInterfaceToken(descriptor);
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
