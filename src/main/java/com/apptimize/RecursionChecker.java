/*
 * Counts how often a method appears on the current thread's stack and warns, naming the setting,
 * when it appears more than once.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debug check (see {@link BuildConfig#checkRecursion}) that a hooked setter is not being handled inside itself.
 */
final class RecursionChecker {
    private static final String TAG = RecursionChecker.class.getSimpleName();

    private RecursionChecker() {
    }

    static void checkNoRecursion(PickerSetting<?, ?, ?> setting, Method method) {
        if (method == null) {
            return;
        }
        int depth = 0;
        // Frames match by method name and declaring class only, so overloads with the same name
        // count too.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getMethodName().equals(method.getName())
                    && frame.getClassName().equals(method.getDeclaringClass().getName())) {
                depth++;
            }
        }
        // One frame is the call in progress; a second, e.g. a setter reached again from inside
        // itself, gives depth 2 and a warning.
        if (depth > 1) {
            Logger.warn(TAG, setting.getName() + " re-entered " + method);
        }
    }
}
