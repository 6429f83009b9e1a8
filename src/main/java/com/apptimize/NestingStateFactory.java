package com.apptimize;

/** Gives each thread of a NestingCounter its own NestingState, starting at depth 0. */
class NestingStateFactory extends ThreadLocal<NestingState> {
    final NestingCounter counter;

    NestingStateFactory(NestingCounter counter) {
        this.counter = counter;
    }

    @Override
    protected NestingState initialValue() {
        return new NestingState();
    }
}
