package com.apptimize;

/**
 * Control-flow switch of the build (never set).
 */
class BuildControl {
    static int mode;
}
