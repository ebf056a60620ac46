/*
 * Numbers Android-style lifecycle steps from 1 (CREATE) to 7 (DESTROYED), with no zero value, so a
 * zero int can be told apart from every defined state. The nested class reaches IntConstant and
 * define through the outer class's AppContext inheritance and keeps its labels in its own NAMES
 * map.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContext;

import java.util.HashMap;
import java.util.Map;

public class StateConstants extends AppContext {
    public static class LifecycleState extends IntConstant {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> NAMES = new HashMap<>();
        // 0x01
        public static final int CREATE = define(1, "CREATE", NAMES);
        // 0x02
        public static final int STARTED = define(2, "STARTED", NAMES);
        // 0x03
        public static final int STOPPED = define(3, "STOPPED", NAMES);
        // 0x04
        public static final int RESUMED = define(4, "RESUMED", NAMES);
        // 0x05
        public static final int PAUSED = define(5, "PAUSED", NAMES);
        // 0x06
        public static final int SAVE_INSTANCE_STATE = define(6, "SAVE_INSTANCE_STATE", NAMES);
        // 0x07
        public static final int DESTROYED = define(7, "DESTROYED", NAMES);
    }
}
