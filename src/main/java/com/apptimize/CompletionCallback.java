package com.apptimize;

/**
 * A callback that is called when an action has completed.
 */
public interface CompletionCallback {
    void onComplete();
}
