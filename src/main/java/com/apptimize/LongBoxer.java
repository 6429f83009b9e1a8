package com.apptimize;

/**
 * Boxes the call id that {@link Invoker} hands to the hook engine.
 */
final class LongBoxer {
    private LongBoxer() {
    }

    static Long box(Long value) {
        return value;
    }
}
