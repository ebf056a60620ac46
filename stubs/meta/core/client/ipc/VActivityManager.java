/*
 * Stand-in for the virtual-app engine's activity manager: container activities start through the
 * host context, and a container service is bound through a host service of the same class name.
 */
package meta.core.client.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import meta.core.client.core.VirtualCore;

public class VActivityManager {
    private static final VActivityManager INSTANCE = new VActivityManager();
    // the extra of the proxy intent that carries the original service intent
    public static final String EXTRA_TARGET_INTENT = "_META_|_intent_";

    public static VActivityManager get() {
        return INSTANCE;
    }

    /**
     * resultTo, resultWho, requestCode and userId are dropped and 0 is always returned. The engine
     * passes them on, but here no result ever reaches the caller.
     */
    public int startActivity(Intent intent, ActivityInfo info, IBinder resultTo, Bundle options, String resultWho, int requestCode, int userId) {
        Intent target = new Intent(intent);
        target.setComponent(new ComponentName(info.packageName, info.name));
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VirtualCore.get().getContext().startActivity(target, options);
        return 0;
    }

    // the stand-in keeps no activity records, so the cancellation is only logged
    public void sendCancelActivityResult(IBinder resultTo, String resultWho, int requestCode) {
        Log.i("VActivityManager", "cancel result " + resultWho + " " + requestCode);
    }

    public Intent bindService(int userId, Intent service, ServiceInfo info, IBinder connection, int flags) {
        Intent proxy = new Intent();
        proxy.setClassName(VirtualCore.get().getContext().getPackageName(), info.name);
        proxy.putExtra(EXTRA_TARGET_INTENT, service);
        return proxy;
    }
}
