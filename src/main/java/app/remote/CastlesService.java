package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the Castles add-on's service (com.almevel.addon.RemoteServiceCastles).
 */
public interface CastlesService extends IInterface
{
	String getName() throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;
}
