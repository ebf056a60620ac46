/*
 * Stand-in for the virtual-app engine's log: warnings go to android.util.Log.
 */
package com.tencent.ados;

import android.util.Log;

public class VLog {

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }
}
