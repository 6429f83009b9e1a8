/*
 * Sums per-name counts of allocation runs in Long totals and logs each run beside the totals.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds up the counters of allocation runs and logs them.
 */
class StatsTracker {
    private final Map<String, Long> totals = new HashMap<>();

    synchronized void track(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Long total = totals.get(entry.getKey());
            // A name seen first starts from 0: totals {a=3} plus counts {a=2, b=1} give {a=5,
            // b=1}.
            totals.put(entry.getKey(), (total == null ? 0L : total) + entry.getValue());
        }
        Logger.verbose(StateManager.TAG, "allocation " + counts + ", all runs " + totals);
    }
}
