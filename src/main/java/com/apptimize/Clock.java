package com.apptimize;

/**
 * Wall clock of the SDK.
 */
class Clock {
    /** Current time in milliseconds. */
    static long now() {
        return System.currentTimeMillis();
    }
}
