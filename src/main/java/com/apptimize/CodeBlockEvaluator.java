package com.apptimize;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Buckets the user into one variant of each experiment it sees, by the variants' weights and the user's
 * fixed place for that experiment (from the pipeline's app key and user id). Lets every element pass.
 */
class CodeBlockEvaluator extends Pipeline.Step {
    Pipeline pipeline;

    private final Map<Action, Variant> picks = new IdentityHashMap<>();

    @Override
    public boolean matches(Action action) {
        picks.put(action, pick(action));
        return true;
    }

    /** The variant the user falls into for this experiment, or null when it has none. */
    Variant pickFor(Action action) {
        if (!picks.containsKey(action)) {
            picks.put(action, pick(action));
        }
        return picks.get(action);
    }

    private Variant pick(Action action) {
        List<Variant> variants = action.getVariants();
        if (variants.isEmpty()) {
            return null;
        }
        long total = 0;
        for (Variant variant : variants) {
            total += Math.max(0, variant.getWeight());
        }
        double place = pipeline.bucket(Long.toString(action.getId()));
        if (total == 0) {
            return variants.get((int) (place * variants.size()));
        }
        double limit = 0;
        for (Variant variant : variants) {
            limit += Math.max(0, variant.getWeight()) / (double) total;
            if (place < limit) {
                return variant;
            }
        }
        return variants.get(variants.size() - 1);
    }
}
