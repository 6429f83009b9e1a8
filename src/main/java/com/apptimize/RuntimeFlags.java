package com.apptimize;

/** Control-flow switch of StatusLine's parser; stays at its default. */
final class RuntimeFlags {
    static int mode;

    private RuntimeFlags() {
    }
}
