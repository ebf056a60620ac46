/*
 * Stand-in for the virtual-app engine's application info fixer: there is no container storage to
 * point the info at, so it stays as the system gave it.
 */
package com.tencent.ados;

import android.content.pm.ApplicationInfo;

public class ApplicationInfoFixer {

    public static void fix(ApplicationInfo applicationInfo) {
        // left as the system gave it
    }
}
