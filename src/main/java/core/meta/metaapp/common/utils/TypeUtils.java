/*
 * Answers whether a class is one of the simple types, primitive or boxed, that
 * ConvertUtils.convert can parse.
 */
package core.meta.metaapp.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TypeUtils {
    // exactly the types that ConvertUtils.convert handles
    private static final Set<Class<?>> SUPPORTED = new HashSet<>(Arrays.asList(
            String.class,
            boolean.class, Boolean.class,
            int.class, Integer.class,
            long.class, Long.class,
            float.class, Float.class,
            double.class, Double.class));

    public static boolean isSupported(Class<?> type) {
        // Matches exact classes only, so short, char and their boxes give false.
        return SUPPORTED.contains(type);
    }
}
