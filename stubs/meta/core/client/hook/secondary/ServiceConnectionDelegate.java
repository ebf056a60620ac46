/*
 * Stand-in for the virtual-app engine's service connection delegate: one per connection, handing
 * the container's component name and the binder on to the original connection.
 */
package meta.core.client.hook.secondary;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;
import java.util.WeakHashMap;

public class ServiceConnectionDelegate extends IServiceConnection.Stub {
    private static final Map<IBinder, ServiceConnectionDelegate> DELEGATES = new WeakHashMap<>();

    private final IServiceConnection connection;
    private final ComponentName component;

    private ServiceConnectionDelegate(IServiceConnection connection, ComponentName component) {
        this.connection = connection;
        this.component = component;
    }

    public static ServiceConnectionDelegate getOrCreateDelegate(IServiceConnection connection, ComponentName component) {
        synchronized (DELEGATES) {
            return DELEGATES.computeIfAbsent(connection.asBinder(), binder -> new ServiceConnectionDelegate(connection, component));
        }
    }

    @Override
    public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
        connection.connected(component, service, dead);
    }
}
