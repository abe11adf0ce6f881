package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the Samsung add-on's service (com.almevel.addon.samsung.RemoteServiceSamsung).
 */
public interface SamsungService extends IInterface
{
	String getName() throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;
}
