/*
 * Stand-in for the virtual-app engine's reflective mirror of ParceledListSlice.
 */
package mirror.android.content.pm;

import java.lang.reflect.Method;

public class ParceledListSlice {
    public static final MethodRef getList = new MethodRef("getList");

    public static class MethodRef {
        private final Method method;

        MethodRef(String name) {
            try {
                method = android.content.pm.ParceledListSlice.class.getMethod(name);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }

        public Object call(Object receiver) throws ReflectiveOperationException {
            return method.invoke(receiver);
        }
    }
}
