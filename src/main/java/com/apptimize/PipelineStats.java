/*
 * Counts named occurrences: increment adds one per name, and collect hands back a copy of the
 * counts so far.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Counters of one allocation run.
 */
class PipelineStats {
    private final Map<String, Integer> counts = new HashMap<>();

    private PipelineStats() {
    }

    static PipelineStats create() {
        return new PipelineStats();
    }

    void increment(String name) {
        // A name seen for the first time has no entry, so it starts at 1.
        Integer count = counts.get(name);
        counts.put(name, count == null ? 1 : count + 1);
    }

    /** The counts so far. */
    Map<String, Integer> collect() {
        return new HashMap<>(counts);
    }
}
