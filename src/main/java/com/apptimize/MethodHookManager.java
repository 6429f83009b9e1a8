package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Intercepts the event method (name, property map) of the host app's analytics objects: a watched method tells
 * which objects there are, and the event method of each one's class gets hooked.
 */
class MethodHookManager implements ProxyCallbackHost {
    private static final String TAG = MethodHookManager.class.getSimpleName();

    final EventRecorder events;
    private final String methodName;
    private final String methodSource;
    private final Set<Class<?>> hooked = Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>());

    /**
     * @param methodName   name of the event method, which takes (String, Map)
     * @param methodSource what the events are marked with
     */
    MethodHookManager(EventRecorder events, String methodName, String methodSource) {
        this.events = events;
        this.methodName = methodName;
        this.methodSource = methodSource;
    }

    /** Each receiver of calls of the method is an analytics object. */
    void watch(Method method) {
        Constants.hookMethod(method, new ObjectCallbackInvoker(this));
    }

    @Override
    public void onCallback(Object target) {
        if (target == null) {
            return;
        }
        Class<?> clazz = target.getClass();
        synchronized (hooked) {
            if (!hooked.add(clazz)) {
                return;
            }
        }
        try {
            Constants.hookMethod(ReflectionUtils.findMethod(clazz, methodName, String.class, Map.class),
                    new MethodSourceInterceptor(this, methodSource));
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, clazz.getName(), e);
        }
    }
}
