package com.apptimize;

/** Control-flow counter of EventDispatcher's constructor; stays at its default. */
final class FlowCounter {
    static int count;

    private FlowCounter() {
    }
}
