/*
 * Groups two sets of numbered user-facing Chinese texts: error kinds and progress stages. Each
 * nested class builds its constants through the inherited define call with a number, a text and
 * its own MESSAGES map. Only the error set offers a lookup, getMessage, which reads that map by
 * number; the two sets reuse the same numbers 1 to 5, so a number means nothing without knowing
 * which set it came from.
 */
package core.meta.metaapp.common.constant;

import android.annotation.SuppressLint;

import com.tencent.ados.AppContext;

import java.util.HashMap;
import java.util.Map;

public class Messages {
    public static class ErrorMessages extends AppContext.IntConstant {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> MESSAGES = new HashMap<>();
        // error types count: 5 -> [1,6)
        public static final int NETWORK_ERROR   = define(0x01, "网络连接失败，请稍后重试。",    MESSAGES); // 0x01
        public static final int FILE_BUSY       = define(0x02, "文件被占用，可尝试重启示例应用或重启系统。", MESSAGES); // 0x02
        public static final int UNKNOWN_ERROR   = define(0x03, "发生了未知错误，请稍后重试。",    MESSAGES); // 0x03
        public static final int FILE_CORRUPT    = define(0x04, "文件已损坏，可能与当前安卓版本不兼容。", MESSAGES); // 0x04
        public static final int CANCELLED       = define(0x05, "已取消。",             MESSAGES); // 0x05

        /**
         * Looks the number up in MESSAGES; a number outside the defined ones yields null, so
         * callers must handle a missing text.
         */
        public static String getMessage(int type) {
            return MESSAGES.get(type);
        }
    }

    public static class ProgressMessages extends AppContext.IntConstant {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> MESSAGES = new HashMap<>();
        public static final int CONNECTING  = define(0x01, "连接中...",      MESSAGES);
        public static final int DOWNLOADING = define(0x02, "下载中...",      MESSAGES);
        public static final int EXTRACTING  = define(0x03, "文件解压中...",   MESSAGES);
        public static final int VERIFYING   = define(0x04, "文件校验中...",   MESSAGES);
        public static final int PARSING     = define(0x05, "文件解析中...",   MESSAGES);
    }
}
