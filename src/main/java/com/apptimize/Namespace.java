package com.apptimize;

/**
 * Where a captured host-app attribute goes in the session: user attributes or custom values.
 */
enum Namespace {
    USER,
    CUSTOM
}
