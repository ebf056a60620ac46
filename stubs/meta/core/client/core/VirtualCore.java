/*
 * Stand-in for the virtual-app engine's core: it keeps the container's installed packages in
 * memory and resolves their activities and services by component name. The host's start calls
 * startup and installs apps with installPackage.
 */
package meta.core.client.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import meta.core.server.interfaces.IAppRequestListener;

public class VirtualCore {
    private static final VirtualCore INSTANCE = new VirtualCore();

    private final Map<String, PackageInfo> installed = new ConcurrentHashMap<>();
    private Context context;
    private IAppRequestListener appRequestListener;

    public static VirtualCore get() {
        return INSTANCE;
    }

    public void startup(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public PackageManager getUnHookPackageManager() {
        return context.getPackageManager();
    }

    // the host's way to put an app into the container
    public void installPackage(PackageInfo packageInfo) {
        installed.put(packageInfo.packageName, packageInfo);
    }

    public boolean isAppInstalled(String packageName) {
        return packageName != null && installed.containsKey(packageName);
    }

    public int getInstalledAppCount() {
        return installed.size();
    }

    public List<PackageInfo> getInstalledPackages() {
        return new ArrayList<>(installed.values());
    }

    /**
     * Only an intent that names its component resolves here, and userId is ignored. A package
     * manager lookup also matches an intent with no component against intent filters, but here
     * such an intent gives null.
     */
    public ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        PackageInfo packageInfo = packageOf(intent);
        return packageInfo == null ? null : find(packageInfo.activities, intent.getComponent());
    }

    public ServiceInfo resolveServiceInfo(Intent intent, int userId) {
        PackageInfo packageInfo = packageOf(intent);
        return packageInfo == null ? null : find(packageInfo.services, intent.getComponent());
    }

    private PackageInfo packageOf(Intent intent) {
        ComponentName component = intent.getComponent();
        return component == null ? null : installed.get(component.getPackageName());
    }

    private static <T extends ComponentInfo> T find(T[] components, ComponentName component) {
        if (components == null) return null;
        for (T info : components) {
            if (info.name.equals(component.getClassName())) return info;
        }
        return null;
    }

    public boolean is64BitEngine() {
        return Process.is64Bit();
    }

    public IAppRequestListener getAppRequestListener() {
        return appRequestListener;
    }

    public void setAppRequestListener(IAppRequestListener listener) {
        this.appRequestListener = listener;
    }
}
