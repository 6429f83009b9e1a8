package com.apptimize;

/** Supplies the DebugLogger with what it records each tick: the session once, then the current state. */
interface StateSource {
    SessionInfo getSessionInfo();

    StateInfo getStateInfo();
}
