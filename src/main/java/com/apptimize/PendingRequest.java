/*
 * Holds a trace writer, plus a response, key and timestamp that callers fill in after
 * construction.
 */
package com.apptimize;

class PendingRequest {
    /*package*/ final TraceWriter traceWriter;
    /*package*/ TraceEvent response;
    /*package*/ String key;
    /*package*/ long timestamp;
    PendingRequest(TraceWriter trace) {
        traceWriter = trace;
    }
}
