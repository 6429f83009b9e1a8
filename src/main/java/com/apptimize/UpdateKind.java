package com.apptimize;

/**
 * Kind of a value update handed to the session.
 */
enum UpdateKind {
    PUT
}
