/*
 * Small helpers for strings, for closing, and for opening files, which turn failures into nulls or
 * no-ops.
 */
package core.meta.metaapp.common.utils;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    // the separator is literal text, not a regular expression
    public static String[] split(String text, String separator) {
        // Quoting makes "." split on dots, and the -1 limit keeps trailing empties, so "a,b,"
        // gives a, b and an empty string.
        return text.split(Pattern.quote(separator), -1);
    }

    // nulls and failures are ignored
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                // Every closeable is tried even after one fails, since each failure is caught and
                // ignored.
                closeable.close();
            } catch (Throwable ignored) {}
        }
    }

    // null where the file can't be opened in that mode
    public static RandomAccessFile openRandomAccessFile(File file, String mode) {
        try {
            // The caller owns the returned file and must close it; a missing file opened in r
            // mode, or an invalid mode, gives null.
            return new RandomAccessFile(file, mode);
        } catch (Throwable e) {
            return null;
        }
    }
}
