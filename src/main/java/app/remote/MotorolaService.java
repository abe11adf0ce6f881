package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the Motorola add-on's service (com.almevel.addon.RemoteServiceMotorola).
 */
public interface MotorolaService extends IInterface
{
	String getName() throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;
}
