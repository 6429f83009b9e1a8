package com.apptimize;

/** Build switches of the debug file log (control-flow holder, never set). */
final class Flags {
    static boolean debugLog;

    private Flags() {
    }
}
