/*
 * Turns text into a boxed value of a requested simple type.
 */
package core.meta.metaapp.common.utils;

public class ConvertUtils {

    /**
     * Parses value as type, one of the types that TypeUtils.isSupported accepts. A value that
     * doesn't parse throws.
     */
    public static Object convert(String value, Class<?> type) {
        if (type == String.class) return value;
        // parseBoolean never throws: any text other than true, in any case, and null both give
        // false.
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        // The number types throw NumberFormatException on text such as 12x, or on 1.5 for an int.
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        throw new IllegalArgumentException("unsupported type " + type);
    }
}
