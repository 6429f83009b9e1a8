package com.apptimize;

/**
 * Where a change of the state snapshot came from: this process or another one.
 */
enum ChangeReason {
    LOCAL,
    REMOTE
}
