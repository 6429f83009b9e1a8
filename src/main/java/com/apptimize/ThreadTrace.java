package com.apptimize;

/** Trace state of one thread: its open frames and how deep it is nested. */
class ThreadTrace {
    final TraceWriter traceWriter;
    final String threadName;
    final long threadId;
    int depth;
    int suppressed;
    final PendingRequest[] frames = new PendingRequest[TraceWriter.maxDepth];

    ThreadTrace(TraceWriter traceWriter, long threadId, String threadName) {
        this.traceWriter = traceWriter;
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
