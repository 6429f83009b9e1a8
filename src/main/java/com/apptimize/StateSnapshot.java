package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of allocation for one state: the variables, the baseline variables, the experiment each variable
 * comes from, the ids of experiments in reach that the user is not in, the resource keys, the rule sets.
 */
class StateSnapshot {
    private final SpecState state;
    private final Map<String, FlaggedValue> variables;
    private final Map<String, FlaggedValue> implicitVariables;
    private final Map<String, Long> weights;
    private final Set<Long> experimentIds;
    private final Set<String> pluginNames;
    private final List<RuleSet> metrics;

    StateSnapshot(SpecState state,
                  Map<String, FlaggedValue> variables,
                  Map<String, FlaggedValue> implicitVariables,
                  Map<String, Long> weights,
                  Set<Long> experimentIds,
                  Set<String> pluginNames,
                  List<RuleSet> metrics) {
        this.state = state;
        this.variables = Collections.unmodifiableMap(new HashMap<>(variables));
        this.implicitVariables = Collections.unmodifiableMap(new HashMap<>(implicitVariables));
        this.weights = Collections.unmodifiableMap(new HashMap<>(weights));
        this.experimentIds = Collections.unmodifiableSet(new HashSet<>(experimentIds));
        this.pluginNames = Collections.unmodifiableSet(new HashSet<>(pluginNames));
        this.metrics = Collections.unmodifiableList(new ArrayList<>(metrics));
    }

    SpecState getState() {
        return state;
    }

    /** Variables of the variants the user is in, by full key. */
    Map<String, FlaggedValue> getVariables() {
        return variables;
    }

    /** Variables of the targeted experiments' baseline variants, by full key. */
    Map<String, FlaggedValue> getImplicitVariables() {
        return implicitVariables;
    }

    /** Full variable key to the id of the experiment that sets it. */
    Map<String, Long> getWeights() {
        return weights;
    }

    /** Ids of the experiments in reach that the user is not in. */
    Set<Long> getExperimentIds() {
        return experimentIds;
    }

    /** Resource keys (URLs) that the config's rules name. */
    Set<String> getPluginNames() {
        return pluginNames;
    }

    /** Rule sets (visual changes) that apply. */
    List<RuleSet> getMetrics() {
        return metrics;
    }
}
