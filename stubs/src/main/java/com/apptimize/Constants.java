// Stand-in for the run-time method-hooking engine: it keeps the hooks, rewrites no code, and hands calls that
// arrive through Invoker to the hooked method's handler.
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the method-hooking engine, plus the engine-side markers the SDK sets.
 */
public class Constants {
    private static final String TAG = Constants.class.getSimpleName();

    /** Name of the engine's own dispatch method, which traces leave out. */
    public static final String IGNORED_METHOD_NAME = "dispatch";

    private static final Map<Method, MethodHandler> hooks = new ConcurrentHashMap<Method, MethodHandler>();
    private static final List<Method> pending = new ArrayList<Method>();
    private static final ThreadLocal<int[]> reflectionDepth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    // Whether the current screen is one the SDK keeps bindings for.
    private static volatile boolean screenKnown;

    private Constants() {
    }

    /** The engine is there; it rewrites no code here, so hooks only see calls that arrive through {@link Invoker}. */
    public static boolean isHookingAvailable() {
        return true;
    }

    /** Keeps the handler for the method; a later hook of the same method replaces it. */
    public static void hookMethod(Method method, MethodHandler handler) {
        if (method == null || handler == null) {
            return;
        }
        hooks.put(method, handler);
        synchronized (pending) {
            pending.add(method);
        }
    }

    /** Hooks every method of the class (and its superclasses) that has the given name. */
    public static void hookMethodByName(Class<?> clazz, String name, MethodHandler handler) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    hookMethod(method, handler);
                }
            }
        }
    }

    /** Ends a batch of hooks; the stand-in has nothing to commit and only reports the batch. */
    public static void finishHooking() {
        int count;
        synchronized (pending) {
            count = pending.size();
            pending.clear();
        }
        Logger.debug(TAG, "hooks in batch: " + count);
    }

    /**
     * A call of a hooked method: {@code fn} is the method, {@code id} the call's id (handed to the handler as its
     * extra), {@code first} the receiver (null when static), the rest the call's arguments.
     */
    public static Object dispatch(Object fn, Long id, Object first, Object second, Object third, Object fourth,
                                  Object fifth, Object sixth, Object seventh, Object eighth) {
        if (!(fn instanceof Method)) {
            return null;
        }
        Method method = (Method) fn;
        MethodHandler handler = hooks.get(method);
        if (handler == null) {
            return null;
        }
        Object[] all = { second, third, fourth, fifth, sixth, seventh, eighth };
        Object[] args = Arrays.copyOf(all, Math.min(all.length, method.getParameterTypes().length));
        handler.invoke(method, first, args, id);
        return null;
    }

    static void markKnown() {
        screenKnown = true;
    }

    static void markUnknown() {
        screenKnown = false;
    }

    /** Starts access to hidden platform members; nests per thread. */
    static boolean beginReflectionAccess() {
        reflectionDepth.get()[0]++;
        return true;
    }

    static void endReflectionAccess() {
        int[] depth = reflectionDepth.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }
}
