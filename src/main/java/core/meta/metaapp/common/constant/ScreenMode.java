/*
 * Holds the set of screen-mode numbers and one process-wide current mode in a static field that
 * starts at UNKNOWN. getName without an argument names the current mode via nameOf over NAMES.
 * setCurrent both stores the mode and passes the same number to DebugLog.setLevel, so changing the
 * mode also changes what that call receives.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContext;
import com.tencent.ados.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class ScreenMode extends AppContext.IntConstant {
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> NAMES = new HashMap<>();

    public static final int UNKNOWN = define(0, "UNKNOWN",  NAMES); // 0x00000000
    public static final int H       = define(1, "H",        NAMES); // 0x00000001
    public static final int X       = define(2, "X",        NAMES); // 0x00000002
    public static final int P       = define(3, "P",        NAMES); // 0x00000003
    public static final int C       = define(4, "C",        NAMES); // 0x00000004

    /**
     * Shared static state; it is not volatile or synchronized, so writes from one thread carry no
     * visibility guarantee for another.
     */
    private static int current = UNKNOWN;

    public static String getName() {
        return getName(current);
    }
    public static String getName(int mode) {
        return nameOf(mode, NAMES);
    }
    public static int getCurrent() {
        return current;
    }
    public static boolean isCurrent(int screenMode) {
        return current == screenMode;
    }
    /**
     * The mode number is handed to DebugLog.setLevel before it is stored, so setCurrent(2) stores
     * X and also calls setLevel(2).
     */
    public static void setCurrent(int current) {
        DebugLog.setLevel(current);
        ScreenMode.current = current;
    }
}
