/*
 * On each run, clears the TraceWriter's scheduled-flush flag and then flushes both of its writers,
 * skipping any that is null.
 */
package com.apptimize;

import java.io.OutputStreamWriter;

/** Flushes the TraceWriter's files and lets it schedule the next flush. */
class FlushTask extends BaseRunnable {
    final TraceWriter traceWriter;

    FlushTask(TraceWriter traceWriter) {
        this.traceWriter = traceWriter;
    }

    @Override
    public void run() {
        // The flag is cleared before flushing, so output written during the flush can request
        // another run.
        traceWriter.flushScheduled = false;
        flush(traceWriter.traceOut);
        flush(traceWriter.verboseOut);
    }

    private static void flush(OutputStreamWriter out) {
        if (out == null) {
            return;
        }
        // Holds the writer's own lock while flushing; a failed flush is logged, not thrown.
        synchronized (out) {
            try {
                out.flush();
            } catch (Exception e) {
                Logger.error(TraceWriter.TAG, "flush failed", e);
            }
        }
    }
}
