package com.apptimize;

/**
 * Where a tracked host-app event came from.
 */
enum EventSource {
    INTERCEPTED
}
