package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Undoes the SDK's pending work when the SDK is shut off while a task runs: runs the resets its parts registered.
 */
class StateResetter {
    private static final List<Runnable> resets = new CopyOnWriteArrayList<Runnable>();

    static void register(Runnable reset) {
        resets.add(reset);
    }

    static void reset() {
        for (Runnable reset : resets) {
            reset.run();
        }
    }
}
