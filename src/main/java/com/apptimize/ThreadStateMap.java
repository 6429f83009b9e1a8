package com.apptimize;

import java.util.HashMap;

/** Trace state of each thread, by thread id. */
class ThreadStateMap extends HashMap<Long, ThreadTrace> {
    final TraceWriter traceWriter;

    ThreadStateMap(TraceWriter traceWriter) {
        this.traceWriter = traceWriter;
    }
}
