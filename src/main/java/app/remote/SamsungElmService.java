package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the SamsungElm add-on's service (com.almevel.addon.RemoteServiceSamsungELM).
 */
public interface SamsungElmService extends IInterface
{
	String getName() throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;
}
