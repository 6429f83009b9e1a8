package com.apptimize;

/**
 * A sequence number that wraps to zero, advanced on the SDK thread by a {@link CounterIncrementTask}.
 */
class SequenceCounter {
    volatile int sequence;

    void increment() {
        SdkThread.submit(new CounterIncrementTask(this));
    }
}
