/*
 * Client-side proxy shared by the five add-on service interfaces that hold only getName and
 * setEnabled. asInterface uses the class name of the requested interface as the descriptor. A
 * binder from the same process is returned as its local object. Any other binder is wrapped in one
 * Proxy, which implements all five interfaces and so can be cast to whichever was asked for. Each
 * call writes the descriptor token and its arguments, transacts, then reads the remote exception
 * before any result.
 */
package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side shared by the add-on services that hold only getName and setEnabled;
 * the descriptor is the service interface's name.
 */
abstract class AddonStub
{
	/**
	 * The service side has to use the same codes for the same calls: getName is
	 * FIRST_CALL_TRANSACTION and setEnabled the one after it.
	 */
	static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;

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
		// For SonyService the descriptor is "app.remote.SonyService", the token every call of this
		// proxy then writes.
		return type.cast(new Proxy(binder, type.getName()));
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
