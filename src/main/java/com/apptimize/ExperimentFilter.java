package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Limits a walk to some experiments (by id); with no ids every experiment passes.
 */
class ExperimentFilter extends Pipeline.Step {
    private final Set<Long> experimentIds;

    ExperimentFilter(Set<Long> experimentIds) {
        this.experimentIds = experimentIds == null ? Collections.<Long>emptySet() : new HashSet<>(experimentIds);
    }

    /** A filter that lets every experiment pass. */
    static ExperimentFilter all() {
        return new ExperimentFilter(null);
    }

    boolean matches(long experimentId) {
        return experimentIds.isEmpty() || experimentIds.contains(experimentId);
    }

    @Override
    public boolean matches(Action action) {
        return matches(action.getId());
    }

    @Override
    public boolean matches(VariantOverride override) {
        return matches(override.getExperimentId());
    }
}
