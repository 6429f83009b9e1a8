package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Gathers the baseline of a config: the variables and rule sets of each targeted experiment's baseline
 * variant, with the id of the experiment that sets each variable.
 */
class MetadataProcessor extends Pipeline.Step {
    TagRules tagRules;
    SessionFilter sessionFilter;

    private final Map<String, FlaggedValue> implicitVariables;
    private final Map<String, Long> weights;
    private final List<RuleSet> metrics;
    private final ParseContext sdk;
    private Long currentExperiment;

    MetadataProcessor(Map<String, FlaggedValue> implicitVariables, Map<String, Long> weights,
                      List<RuleSet> metrics, ParseContext sdk) {
        this.implicitVariables = implicitVariables;
        this.weights = weights;
        this.metrics = metrics;
        this.sdk = sdk;
    }

    @Override
    public boolean matches(Variant variant) {
        currentExperiment = tagRules.experimentOf(variant);
        return true;
    }

    @Override
    public boolean matches(ConfigNode node) {
        ExperimentProcessor.collect(node, currentExperiment, implicitVariables, weights, metrics);
        return true;
    }
}
