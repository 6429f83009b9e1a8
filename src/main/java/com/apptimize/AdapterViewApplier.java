package com.apptimize;

/**
 * Applies a new adapter view's binding once the main thread is free, when the adapter has laid out its children.
 */
class AdapterViewApplier {
    private final ViewTaskDispatcher dispatcher;

    AdapterViewApplier(ViewTaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void schedule(AdapterViewNode node) {
        dispatcher.post(new AdapterNodeRunnable(this, node));
    }
}
