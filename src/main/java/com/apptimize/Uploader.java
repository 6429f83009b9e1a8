package com.apptimize;

/** Hands the DebugLogger the event queue it flushes after each session record. */
class Uploader {
    private final EventUploader queue;

    Uploader(EventUploader queue) {
        this.queue = queue;
    }

    EventUploader getQueue() {
        return queue;
    }
}
