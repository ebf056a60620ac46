/*
 * Holds the process-wide application context in a static field, and lets each IntConstant subclass
 * record every int constant's name in its own map.
 */
package com.tencent.ados;

import android.content.Context;

import java.util.Map;

public class AppContext {
    // the application context; the app's start sets it before StoragePaths is first used
    protected static Context context;

    public static void init(Context context) {
        // Stores the application context of whatever is passed, not the passed context itself.
        AppContext.context = context.getApplicationContext();
    }

    /**
     * Base of the named int constants: each subclass keeps its own map of names.
     */
    public static class IntConstant {
        /**
         * A value defined twice keeps the later name, since Map.put replaces the earlier one.
         */
        protected static int define(int value, String name, Map<Integer, String> names) {
            names.put(value, name);
            return value;
        }

        // null where value was never defined
        protected static String nameOf(int value, Map<Integer, String> names) {
            return names.get(value);
        }
    }
}
