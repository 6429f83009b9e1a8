/*
 * Tallies allocation progress in the shared PipelineStats under the keys "experiments",
 * "variants", "forced" and "variables". Each matches returns true, so this step never stops the
 * walk.
 */
package com.apptimize;

/**
 * Counts what allocation went through: experiments, entered variants (and how many an override forced),
 * variables.
 */
class CodeBlockProcessor extends Pipeline.Step {
    ExperimentEvaluator experimentEvaluator;

    private final PipelineStats stats;

    CodeBlockProcessor(PipelineStats stats) {
        this.stats = stats;
    }

    @Override
    public boolean matches(Action action) {
        stats.increment("experiments");
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        stats.increment("variants");
        // A forced variant is counted twice, under "variants" and again under "forced".
        // experimentEvaluator is assigned outside the constructor and has to be set before the
        // first variant is visited.
        if (experimentEvaluator.isForced(variant)) {
            stats.increment("forced");
        }
        return true;
    }

    @Override
    public boolean matches(ConfigNode node) {
        if (node instanceof FlaggedValue) {
            stats.increment("variables");
        }
        return true;
    }
}
