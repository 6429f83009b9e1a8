package com.apptimize;

/** Kinds of entries the TraceWriter records. */
enum TraceEvent {
    METHOD, NOTIFY, DISPATCH, BIND, REQUEST
}
