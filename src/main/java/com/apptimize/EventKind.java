package com.apptimize;

/**
 * Payload kinds of the events the uploader builds, one per event class.
 */
enum EventKind {
    INT,
    KEYED_MAP,
    LIST,
    MAP,
    NO_OP,
    SIMPLE,
    TIMESTAMP
}
