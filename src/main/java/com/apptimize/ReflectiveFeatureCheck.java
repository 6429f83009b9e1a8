/*
 * Looks up a class whose name is held in a string table decoded at class initialization, and
 * reflectively calls one of its static no-argument methods. When that call yields true,
 * applyTargetFeature dispatches Event.TARGET_ENABLED through the ParseContext's dispatcher.
 * Reflection failures leave isTargetEnabled unchecked, and applyTargetFeature catches and logs
 * them at debug level.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;

public class ReflectiveFeatureCheck {
    private static final String tag = ReflectiveFeatureCheck.class.getSimpleName();

    /**
     * Index 4 holds the class name and index 5 the method name; indices 0 to 3 hold the log
     * messages for the four caught reflection failures.
     */
    private static final String[] strings;
    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    public static Class<?> loadTargetClass() throws ClassNotFoundException {
        return Class.forName(strings[4]);
    }

    public static boolean isTargetEnabled() {
        try {
            Class<?> clazz = loadTargetClass();
            // The method is looked up with no parameter types and invoked with a null receiver, so
            // it must be static; its result is cast and unboxed to boolean.
            return (boolean)clazz.getMethod(strings[5]).invoke(null);
        } catch (Throwable e) {
            // reflection exceptions are passed on undeclared
            throw sneakyThrow(e);
        }
    }

    /**
     * Dispatches an event when the target class reports itself enabled; reflection failures are
     * only logged.
     */
    public static void applyTargetFeature(ParseContext parseContext) {
        try {
            // isTargetEnabled throws these undeclared; the statements let the catch clauses compile
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            if (false) {
                throw (IllegalAccessException) null;
            }
            if (false) {
                throw (InvocationTargetException) null;
            }
            // Only the four caught types are logged. Anything else propagates to the caller, for
            // example a NullPointerException when the invoked method returns null.
            if (isTargetEnabled()) {
                parseContext.getEventDispatcher().dispatch(Event.TARGET_ENABLED);
            }
        } catch (ClassNotFoundException e) {
            Logger.debug(tag, strings[2], e);
        } catch (NoSuchMethodException e) {
            Logger.debug(tag, strings[1], e);
        } catch (IllegalAccessException e) {
            Logger.debug(tag, strings[3], e);
        } catch (InvocationTargetException e) {
            Logger.debug(tag, strings[0], e);
        }
    }

    /**
     * XORs each char with a key chosen by its position modulo 5 and interns the result; position 7
     * gives 7 % 5 = 2, so its key is 17.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int key;
            switch (i % 5) {
                case 0: key = 81; break;
                case 1: key = 31; break;
                case 2: key = 17; break;
                case 3: key = 27; break;
                default: key = 27; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Never returns normally: the unchecked cast lets a checked throwable leave a method that does
     * not declare it, and the RuntimeException return type lets callers write throw
     * sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
