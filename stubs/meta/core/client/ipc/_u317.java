/*
 * Stand-in for the virtual-app engine's package manager: the container's packages, as the engine's
 * core keeps them.
 */
package meta.core.client.ipc;

import android.content.pm.PackageInfo;

import java.util.List;

import meta.core.client.core._u313;

public class _u317 {
    private static final _u317 INSTANCE = new _u317();

    public static _u317 get() {
        return INSTANCE;
    }

    // a new list each call, which the caller may change
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        return _u313.get().getInstalledPackages();
    }
}
