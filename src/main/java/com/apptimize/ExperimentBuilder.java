package com.apptimize;

import java.util.Map;

/**
 * Makes experiment records from bare experiments and files experiment overrides into a record map.
 */
final class ExperimentBuilder {

    private ExperimentBuilder() {
    }

    /**
     * A fresh record for the experiment: no metric values, not removed.
     */
    static ExperimentRecord build(BaseExperiment experiment) {
        return new ExperimentRecord(experiment);
    }

    /**
     * Puts the override in place of the experiment with the same id, keeping that record's metrics and removed
     * mark; adds a fresh record when the map holds none.
     */
    static void apply(BaseExperiment override, Map<Long, ExperimentRecord> records) {
        ExperimentRecord old = records.get(override.getId());
        if (old == null) {
            records.put(override.getId(), build(override));
        } else {
            records.put(override.getId(), new ExperimentRecord(override, old.metrics.copy(), old.isRemoved()));
        }
    }
}
