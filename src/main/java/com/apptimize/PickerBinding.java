package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Reads and writes one property of a view class through its getter and setter methods.
 */
class PickerBinding {
    private static final String GET = "get";
    private static final String SET = "set";

    final Class<?> viewClass;
    final Class<?> valueClass;
    private final String getterName;
    private final String setterName;
    private final String hookName;

    /** A bean property: {@code getName()} and {@code setName(value)}. */
    PickerBinding(Class<?> viewClass, Class<?> valueClass, String name) {
        this(viewClass, valueClass, GET + capitalize(name), SET + capitalize(name), null);
    }

    private PickerBinding(Class<?> viewClass, Class<?> valueClass, String getterName, String setterName, String hookName) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.getterName = getterName;
        this.setterName = setterName;
        this.hookName = hookName;
    }

    /** The same methods as another binding (for bindings that convert the other's values). */
    PickerBinding(PickerBinding other) {
        this(other.viewClass, other.valueClass, other.getterName, other.setterName, other.hookName);
    }

    /** A binding with its own get and set (no methods of its own). */
    PickerBinding(Class<?> viewClass, Class<?> valueClass) {
        this(viewClass, valueClass, null, null, null);
    }

    static PickerBinding of(Class<?> viewClass, Class<?> valueClass, String name) {
        return new PickerBinding(viewClass, valueClass, name);
    }

    /**
     * A binding with the given getter and setter; calls of the method named {@code hookName} (the setter when
     * empty) tell the binding that the app changed the value.
     */
    static PickerBinding create(Class<?> viewClass, Class<?> valueClass, String getterName, String setterName, String hookName) {
        return new PickerBinding(viewClass, valueClass, getterName, setterName, hookName);
    }

    private static String capitalize(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        return name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
    }

    Class<?> getViewClass() {
        return viewClass;
    }

    Class<?> getValueClass() {
        return valueClass;
    }

    Object get(View view) throws ApptimizeException {
        try {
            return ReflectionUtils.findMethod(viewClass, getterName).invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new ApptimizeException(getterName + ": " + e);
        }
    }

    void set(View view, Object value) throws ApptimizeException {
        try {
            ReflectionUtils.findMethod(viewClass, setterName, valueClass).invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException e) {
            throw new ApptimizeException(setterName + ": " + e);
        }
    }

    /** The method whose calls change the value, or null when there is none. */
    Method getHookMethod() {
        if (setterName == null) {
            return null;
        }
        try {
            if (hookName != null && !hookName.isEmpty()) {
                for (Class<?> c = viewClass; c != null; c = c.getSuperclass()) {
                    for (Method method : c.getDeclaredMethods()) {
                        if (method.getName().equals(hookName)) {
                            return method;
                        }
                    }
                }
            }
            return ReflectionUtils.findMethod(viewClass, setterName, valueClass);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
