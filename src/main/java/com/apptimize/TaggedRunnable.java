package com.apptimize;

/** Runs a BaseRunnable as a traced dispatch under the runnable's tag. */
class TaggedRunnable extends BaseRunnable {
    final BaseRunnable runnable;

    TaggedRunnable(BaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TraceWriter trace = TraceWriter.current;
        if (trace != null) {
            trace.traceDispatch(runnable);
        }
        try {
            runnable.run();
        } finally {
            if (trace != null) {
                trace.endTrace();
            }
        }
    }
}
