package com.apptimize;

/**
 * Control-flow switch read by the snapshot loops (never set: at false every loop runs to its end).
 */
final class LoopControl {
    static boolean stopEarly;

    private LoopControl() {
    }
}
