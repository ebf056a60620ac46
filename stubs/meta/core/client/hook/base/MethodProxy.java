/*
 * Stand-in for the virtual-app engine's method hook base. The engine calls call(who, method, args)
 * in place of a system service method; the stand-in runs as a guest app's process.
 */
package meta.core.client.hook.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import meta.core.client.core.VirtualCore;

public abstract class MethodProxy {
    private static final Config CONFIG = new Config();
    private boolean enable = true;

    public abstract String getMethodName();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Object call(Object who, Method method, Object... args) throws Throwable {
        return method.invoke(who, args);
    }

    /**
     * Fixed here: every caller counts as a guest app's process and never as the server process.
     * The engine answers both by the process the code is running in.
     */
    protected static boolean isAppProcess() {
        return true;
    }

    protected static boolean isServerProcess() {
        return false;
    }

    protected static Context getHostContext() {
        return VirtualCore.get().getContext();
    }

    protected static String getHostPkg() {
        return getHostContext().getPackageName();
    }

    protected static boolean isHostIntent(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && getHostPkg().equals(component.getPackageName());
    }

    protected static boolean isAppPkg(String packageName) {
        return VirtualCore.get().isAppInstalled(packageName);
    }

    // a system app outside the container
    protected static boolean isVisiblePackage(String packageName) {
        try {
            return isVisiblePackage(VirtualCore.get().getUnHookPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected static boolean isVisiblePackage(ApplicationInfo info) {
        return info != null && !isAppPkg(info.packageName) && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    protected static Config getConfig() {
        return CONFIG;
    }

    public static class Config {
        // the wrapper of a home intent: none, as the stand-in has no launcher to wrap into
        public Intent wrapHomeIntent(Intent intent) {
            return null;
        }
    }
}
