package com.apptimize;

/**
 * The session's sequence counter.
 */
class SessionTracker extends SequenceCounter {
    static final String TAG = SessionTracker.class.getSimpleName();
}
