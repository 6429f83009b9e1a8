package com.apptimize;

/** Why the Dispatcher runs a task. */
enum DispatchKind {
    // A store's version differs from the one another process announced.
    SYNC_MISMATCH
}
