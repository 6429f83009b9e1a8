package com.apptimize;

/** The states of the session's lifecycle in one process (SessionController). */
enum LifecycleState {
    ACTIVE,
    STOPPING,
    IDLE
}
