/*
 * Stand-in for the virtual-app engine's app request listener: the host's start hands one in to
 * hear of install and uninstall requests.
 */
package meta.core.server.interfaces;

import android.os.RemoteException;

public interface IAppRequestListener {

    void onRequestInstall(String path) throws RemoteException;

    void onRequestUninstall(String packageName) throws RemoteException;
}
