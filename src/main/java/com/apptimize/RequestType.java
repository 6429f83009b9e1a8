package com.apptimize;

/**
 * How urgently a queued request goes out: primary requests start an upload, secondary ones wait for the next.
 */
enum RequestType {
    PRIMARY,
    SECONDARY
}
