package com.apptimize;

import java.lang.reflect.Method;

/**
 * Class and method look-ups for the hooks.
 */
final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** Whether the object's class, or one of its superclasses, has the given name. */
    static boolean matchesClass(Object object, String className) {
        if (object == null) {
            return false;
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** The method declared by the class or its nearest superclass, made accessible. */
    static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
