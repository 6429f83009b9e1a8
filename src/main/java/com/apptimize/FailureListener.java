package com.apptimize;

/**
 * Told when a job of a {@link Callback} failed.
 */
interface FailureListener {
    void onFailure(Exception exception);
}
