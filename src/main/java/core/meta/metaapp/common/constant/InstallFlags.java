/*
 * Defines named integer install-state flags; each nonzero value is a distinct single bit (1, 2, 4
 * … 0x40), so several can be OR-ed into one int and tested with a mask, while NOT_SET is zero.
 * Every constant is produced through the inherited define call, which receives its number, a label
 * and this class's NAMES map.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContext;

import java.util.HashMap;
import java.util.Map;

public class InstallFlags extends AppContext.IntConstant {
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, String> NAMES = new HashMap<>();

    public static final int NOT_SET         = define(0x00000000, "NOT_SET",        NAMES); // 0x00000000
    public static final int INSTALLED       = define(0x00000001, "INSTALLED",      NAMES); // 0x00000001
    public static final int STREAMING       = define(0x00000002, "STREAMING",      NAMES); // 0x00000002
    public static final int DEPEND_SYSTEM   = define(0x00000004, "DEPEND_SYSTEM",  NAMES); // 0x00000004
    public static final int SAVED_IN_SDCARD = define(0x00000008, "SAVED_IN_SDCARD",NAMES); // 0x00000008
    public static final int LOCAL           = define(0x00000010, "LOCAL",          NAMES); // 0x00000010
    public static final int DOWNLOADING     = define(0x00000020, "DOWNLOADING",    NAMES); // 0x00000020
    public static final int REMOTE          = define(0x00000040, "REMOTE",         NAMES); // 0x00000040

}
