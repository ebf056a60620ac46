/*
 * Stand-in for the virtual-app engine's crash report: the throwable goes to android.util.Log.
 */
package com.tencent.ados;

import android.util.Log;

public class CrashReporter {

    public static void report(Throwable throwable, String where) {
        Log.e(where, "crash report", throwable);
    }
}
