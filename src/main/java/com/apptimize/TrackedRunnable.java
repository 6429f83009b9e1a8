/*
 * Runs a wrapped runnable while its owner's runningThread is set to the current thread, with an
 * optional trace begin and end around the call.
 */
package com.apptimize;

class TrackedRunnable extends BaseRunnable {
    final RunnableWrapper wrapper;

    TrackedRunnable(RunnableWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override public void run() {
        // Locking this instance serializes concurrent runs of the same task.
        synchronized (this) {
            Thread prevThread = wrapper.owner.runningThread;
            wrapper.owner.runningThread = Thread.currentThread();
            try {
                if (TraceWriter.current != null) {
                    TraceWriter.current.traceDispatch(wrapper.runnable);
                }
                wrapper.runnable.run();
            } finally {
                if (TraceWriter.current != null) {
                    TraceWriter.current.endTrace();
                }
                // Restoring the previous value instead of null keeps a nested run from erasing the
                // outer run's thread.
                wrapper.owner.runningThread = prevThread;
            }
        }
    }
}
