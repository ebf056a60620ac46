/*
 * Stand-in for the virtual-app engine's argument helpers: find an argument by its type.
 */
package com.tencent.ados;

public class ArrayUtils {

    // the index of the first argument at or after start that is an instance of type, else -1
    public static int indexOfFirst(Object[] args, Class<?> type, int start) {
        for (int i = start; i < args.length; i++) {
            if (type.isInstance(args[i])) return i;
        }
        return -1;
    }

    // the first argument that is an instance of type, or null
    public static Object getFirst(Object[] args, Class<?> type) {
        int index = indexOfFirst(args, type, 0);
        return index < 0 ? null : args[index];
    }
}
