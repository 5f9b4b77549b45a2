/*
 * Looks classes up by name, so optional code can be probed and called without a compile-time link.
 * isClassAvailable answers yes or no. forName wraps the result in a ClassRef, whose invoke returns
 * null without doing anything when the lookup failed.
 */
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSLog;

public final class ReflectionUtils {

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static ClassRef forName(String className) {
        try {
            return new ClassRef(Class.forName(className));
        } catch (ClassNotFoundException e) {
            MRGSLog.d("class not found: " + className);
            return new ClassRef(null);
        }
    }

    /**
     * A class found by name, or none; invoke calls a method on a new instance and does nothing
     * when the class is absent.
     */
    public static final class ClassRef {
        private final Class<?> type;

        ClassRef(Class<?> type) {
            this.type = type;
        }

        public Object invoke(String method, Class<?>[] parameterTypes, Object... args) {
            if (type == null) {
                return null;
            }
            try {
                // A fresh instance is made for each call, so the class needs an accessible
                // no-argument constructor; getMethod finds only public methods.
                Object target = type.getDeclaredConstructor().newInstance();
                return type.getMethod(method, parameterTypes).invoke(target, args);
            } catch (ReflectiveOperationException e) {
                MRGSLog.error("invoke " + type.getName() + "#" + method, e);
                return null;
            }
        }
    }
}
