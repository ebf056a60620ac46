/*
 * Stand-in for the virtual-app engine's ParceledListSlice helper.
 */
package com.tencent.ados;

import android.content.pm.ParceledListSlice;

import java.lang.reflect.Method;
import java.util.List;

public class ParceledListSliceCompat {

    // true where the method returns a ParceledListSlice
    public static boolean isReturnParceledListSlice(Method method) {
        return method.getReturnType() == ParceledListSlice.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object create(List list) {
        return new ParceledListSlice(list);
    }
}
