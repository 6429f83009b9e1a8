/*
 * Base for handlers of intercepted calls: the four-argument invoke drops its extra argument and
 * delegates to the three-argument one, which throws UnsupportedOperationException unless a
 * subclass overrides it.
 */
package com.apptimize;

import java.lang.reflect.Method;

public abstract class MethodHandler {
    public static int retryCount;
    public static int errorCount;

    public void invoke(Method method, Object proxy, Object[] args, Object extra) {
        invoke(method, proxy, args);
    }

    public void invoke(Method method, Object proxy, Object[] args) {
        throw new UnsupportedOperationException();
    }
}
