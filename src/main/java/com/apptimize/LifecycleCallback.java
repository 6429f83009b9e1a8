package com.apptimize;

/** Opens EventDispatcher's channel when its LifecycleSource starts and closes it when the source stops. */
class LifecycleCallback implements Lifecycle {
    final EventDispatcher dispatcher;

    // The second argument is a constructor tag and is not used.
    LifecycleCallback(EventDispatcher dispatcher, Object tag) {
        this.dispatcher = dispatcher;
    }

    // EventDispatcher's "started" means held back: a started source lets the channel open.
    @Override
    public void onStart() {
        dispatcher.setStarted(false);
    }

    @Override
    public void onStop() {
        dispatcher.setStarted(true);
    }
}
