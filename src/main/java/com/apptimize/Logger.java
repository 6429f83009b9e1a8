/*
 * Static logging front end: each method maps to one android.util.Log priority and goes through
 * write, which drops messages below the volatile level and appends the stack trace of any
 * Throwable before Log.println. Many methods share a priority, so their names differ only in
 * wording.
 */
package com.apptimize;

import android.util.Log;

/** Static logger of the SDK: writes to android.util.Log through one level gate. */
final class Logger {
    /** Control-flow flag (never set). */
    static boolean singlePass;

    /** Lowest android.util.Log priority that is written; messages below it are dropped. */
    static volatile int level = Log.INFO;

    private Logger() {
    }

    /**
     * Log priorities run from VERBOSE (2) to ASSERT (7); with the default INFO (4), DEBUG (3) is
     * dropped and WARN (5) is written.
     */
    static boolean isLoggable(int priority) {
        return priority >= level;
    }

    private static void write(int priority, String tag, String message, Throwable t) {
        if (!isLoggable(priority)) {
            return;
        }
        // A null message or tag is written as an empty string.
        String text = message == null ? "" : message;
        if (t != null) {
            // The trace goes on its own line: message "x" with an exception gives "x", a newline,
            // then the trace.
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag == null ? "" : tag, text);
    }

    /** Finer than verbose: step-by-step internals. */
    public static void trace(String tag, String message) {
        // Same VERBOSE priority as verbose, since Log has nothing finer.
        write(Log.VERBOSE, tag, message, null);
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        write(Log.DEBUG, tag, message, t);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void info(String tag, String message, Throwable t) {
        write(Log.INFO, tag, message, t);
    }

    /** Plain message without a stated level. */
    public static void log(String tag, String message) {
        // Written at INFO, exactly like info and notice.
        write(Log.INFO, tag, message, null);
    }

    /** Something the developer should see although nothing failed. */
    public static void notice(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void warn(String tag, String message, Throwable t) {
        write(Log.WARN, tag, message, t);
    }

    /**
     * warning and warnException write at WARN, the same as warn with a Throwable.
     */
    public static void warning(String tag, String message, Throwable t) {
        write(Log.WARN, tag, message, t);
    }

    public static void warnException(String tag, String message, Throwable t) {
        write(Log.WARN, tag, message, t);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        write(Log.ERROR, tag, message, t);
    }

    /**
     * errorException, exception and logThrowable all write at ERROR, the same as error with a
     * Throwable.
     */
    public static void errorException(String tag, String message, Throwable t) {
        write(Log.ERROR, tag, message, t);
    }

    public static void exception(String tag, String message, Throwable t) {
        write(Log.ERROR, tag, message, t);
    }

    public static void logThrowable(String tag, String message, Throwable t) {
        write(Log.ERROR, tag, message, t);
    }

    public static void severe(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void severe(String tag, String message, Throwable t) {
        write(Log.ERROR, tag, message, t);
    }

    public static void critical(String tag, String message, Throwable t) {
        // The only method that writes at ASSERT, the highest priority, so it passes any level up
        // to ASSERT.
        write(Log.ASSERT, tag, message, t);
    }

    /** SDK-internal diagnostics (kill switch, caches). */
    static void internalLog(String tag, String message) {
        // Written at DEBUG, so it is dropped under the default INFO level until level is lowered.
        write(Log.DEBUG, tag, message, null);
    }

    static void internalLogWithError(String tag, String message, Throwable t) {
        write(Log.DEBUG, tag, message, t);
    }

    public static String getStackTraceString(Throwable t) {
        // Formats the trace without passing the level gate.
        return Log.getStackTraceString(t);
    }
}
