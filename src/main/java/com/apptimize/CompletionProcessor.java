package com.apptimize;

/**
 * Logs each allocation outcome (experiment reached, variant entered, forced or bucketed) and hands the
 * element on to {@code next} when there is one.
 */
class CompletionProcessor extends Pipeline.Step {
    SessionFilter sessionFilter;
    ExperimentFilter experimentFilter;
    ExperimentEvaluator experimentEvaluator;

    private final ItemMatcher next;

    CompletionProcessor(ItemMatcher next) {
        this.next = next;
    }

    @Override
    public boolean matches(Action action) {
        Logger.verbose(StateManager.TAG, "experiment " + action.getId() + " in reach");
        return matchesNode(action);
    }

    @Override
    public boolean matches(Variant variant) {
        Logger.verbose(StateManager.TAG, "variant " + variant.getId() + " of experiment "
                + experimentEvaluator.experimentOf(variant)
                + (experimentEvaluator.isForced(variant) ? " forced" : " bucketed"));
        return matchesNode(variant);
    }

    @Override
    boolean matchesNode(Node node) {
        return next == null || node.accept(next);
    }
}
