/*
 * The three calls of the default add-on's service; RemoteServiceStub gives each the transaction
 * code of its place in this list.
 */
package app.remote;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the default add-on's service (com.almevel.addon.RemoteService).
 */
public interface RemoteService extends IInterface
{
	String getName() throws RemoteException;

	List<String> queryNames(String namePrefix, String listNumType, long restrictionMask) throws RemoteException;

	void setEnabled(boolean enabled) throws RemoteException;
}
