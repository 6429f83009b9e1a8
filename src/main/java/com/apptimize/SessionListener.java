package com.apptimize;

/** Runs when the session's variables, experiments or user change: sends the active experiments to a connected dashboard. */
class SessionListener implements Runnable {
    final EventDispatcher dispatcher;

    // The second argument is a constructor tag and is not used.
    SessionListener(EventDispatcher dispatcher, Object tag) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        if (dispatcher.isReady()) {
            dispatcher.sendExperimentKeys();
        }
    }
}
