package com.apptimize;

/** Hand-written build switches of the SDK (control-flow holder, never set). */
final class BuildConfig {
    static boolean TRACE_ENABLED;
    static boolean sdkDisabled;
    static boolean useAlternateDirectory;
    static boolean verboseViewInfo;
    static boolean checkRecursion;

    private BuildConfig() {
    }
}
