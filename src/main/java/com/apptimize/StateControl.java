package com.apptimize;

/** Control-flow switch of StateCallback; stays at its default. */
final class StateControl {
    static int mode;

    private StateControl() {
    }
}
