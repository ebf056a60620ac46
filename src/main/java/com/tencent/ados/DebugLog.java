/*
 * Joins its arguments into one space-separated line and hands it to the platform log under a fixed
 * tag, at a priority chosen by the method called.
 */
package com.tencent.ados;

import android.util.Log;

/**
 * Writes lines through android.util.Log under one tag. Lines below the level set by setLevel are
 * dropped; until it is called, every line is written.
 */
public class DebugLog {
    private static final String TAG = "ados";
    private static volatile int level = Log.VERBOSE;

    public static void setLevel(int level) {
        DebugLog.level = level;
    }

    public static void log(Object... parts) {
        write(Log.DEBUG, parts);
    }

    public static void warn(Object... parts) {
        write(Log.WARN, parts);
    }

    public static void error(Object... parts) {
        write(Log.ERROR, parts);
    }

    private static void write(int priority, Object[] parts) {
        // Priorities compare as android.util.Log numbers: after setLevel(Log.WARN), log() lines
        // are dropped while warn() and error() lines still pass.
        if (priority < level) return;
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (sb.length() > 0) sb.append(' ');
            // A Throwable part becomes its full stack trace and any other part goes through
            // String.valueOf, so a null part prints as null.
            sb.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part));
        }
        Log.println(priority, TAG, sb.toString());
    }
}
