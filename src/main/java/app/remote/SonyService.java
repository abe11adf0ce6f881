package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the Sony add-on's service (com.almevel.addon.RemoteServiceSony).
 */
public interface SonyService extends IInterface
{
	String getName() throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;
}
