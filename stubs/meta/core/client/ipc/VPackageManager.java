/*
 * Stand-in for the virtual-app engine's package manager: the container's packages, as the engine's
 * core keeps them.
 */
package meta.core.client.ipc;

import android.content.pm.PackageInfo;

import java.util.List;

import meta.core.client.core.VirtualCore;

public class VPackageManager {
    private static final VPackageManager INSTANCE = new VPackageManager();

    public static VPackageManager get() {
        return INSTANCE;
    }

    // a new list each call, which the caller may change
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        return VirtualCore.get().getInstalledPackages();
    }
}
