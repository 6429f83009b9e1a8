package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers what allocation gives: the experiments the user entered (their known record, else a fresh one), the ids of the
 * experiments in reach that the user is not in, the variables of the entered variants with the id of the
 * experiment that sets each, and the entered variants' rule sets.
 */
class ExperimentProcessor extends Pipeline.Step {
    CodeBlockFilter codeBlockFilter;
    ExperimentEvaluator experimentEvaluator;

    private final Map<Long, ExperimentRecord> knownExperiments;
    private final Map<Long, ExperimentRecord> activeExperiments;
    private final Set<Long> excludedExperiments;
    private final Map<String, FlaggedValue> variables;
    private final Map<String, Long> weights;
    private final List<RuleSet> metrics;
    private final ParseContext sdk;
    private Action currentAction;
    private Long currentExperiment;

    ExperimentProcessor(Map<Long, ExperimentRecord> knownExperiments,
                        Map<Long, ExperimentRecord> activeExperiments,
                        Set<Long> excludedExperiments,
                        Map<String, FlaggedValue> variables,
                        Map<String, Long> weights,
                        List<RuleSet> metrics,
                        ParseContext sdk) {
        this.knownExperiments = knownExperiments;
        this.activeExperiments = activeExperiments;
        this.excludedExperiments = excludedExperiments;
        this.variables = variables;
        this.weights = weights;
        this.metrics = metrics;
        this.sdk = sdk;
    }

    @Override
    public boolean matches(ExperimentSpec spec) {
        // Every experiment in reach counts as excluded until the user enters one of its variants.
        for (Node child : spec.getChildren()) {
            if (child instanceof Action && experimentEvaluator.experimentFilter.matches(((Action) child).getId())) {
                excludedExperiments.add(((Action) child).getId());
            }
        }
        return true;
    }

    @Override
    public boolean matches(Action action) {
        currentAction = action;
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        currentExperiment = experimentEvaluator.experimentOf(variant);
        if (currentExperiment != null) {
            excludedExperiments.remove(currentExperiment);
            ExperimentRecord record = knownExperiments.get(currentExperiment);
            if (record == null) {
                String name = currentAction != null && currentAction.getId() == currentExperiment ? currentAction.getName() : null;
                record = ExperimentBuilder.build(new BaseExperiment(currentExperiment, name));
            }
            activeExperiments.put(currentExperiment, record);
        }
        return true;
    }

    @Override
    public boolean matches(ConfigNode node) {
        collect(node, currentExperiment, variables, weights, metrics);
        return true;
    }

    /**
     * Takes a variable into {@code variables} (and the id of its experiment into {@code weights}) and
     * adds the node's rule sets to {@code metrics} once.
     */
    static void collect(ConfigNode node, Long experimentId, Map<String, FlaggedValue> variables,
                        Map<String, Long> weights, List<RuleSet> metrics) {
        if (node instanceof FlaggedValue) {
            String key = ((FlaggedValue) node).getFullKey();
            variables.put(key, (FlaggedValue) node);
            if (experimentId != null) {
                weights.put(key, experimentId);
            }
        }
        List<RuleSet> ruleSets = new ArrayList<>();
        node.collectFilters(ruleSets);
        for (RuleSet ruleSet : ruleSets) {
            if (!metrics.contains(ruleSet)) {
                metrics.add(ruleSet);
            }
        }
    }
}
