package com.apptimize;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Decides which variant of each experiment the user is in: the variant a matching override forces,
 * else the bucketed one. Only that variant passes.
 */
class ExperimentEvaluator extends Pipeline.Step {
    CodeBlockEvaluator codeBlockEvaluator;
    SessionFilter sessionFilter;
    ExperimentFilter experimentFilter;

    private final Map<Long, Long> forcedVariants = new HashMap<>();
    private final Map<Variant, Long> entered = new IdentityHashMap<>();
    private final Map<Variant, Boolean> forced = new IdentityHashMap<>();

    @Override
    public boolean matches(ExperimentSpec spec) {
        for (VariantOverride override : spec.getOverrides()) {
            if (experimentFilter.matches(override) && sessionFilter.matches(override)) {
                forcedVariants.put(override.getExperimentId(), override.getVariantId());
            }
        }
        return true;
    }

    @Override
    public boolean matches(Action action) {
        Variant chosen = null;
        Long forcedId = forcedVariants.get(action.getId());
        if (forcedId != null) {
            for (Variant variant : action.getVariants()) {
                if (variant.getId() == forcedId) {
                    chosen = variant;
                    forced.put(variant, Boolean.TRUE);
                }
            }
        }
        if (chosen == null) {
            chosen = codeBlockEvaluator.pickFor(action);
        }
        if (chosen != null) {
            entered.put(chosen, action.getId());
        }
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        return entered.containsKey(variant);
    }

    /** Id of the experiment the user entered through this variant, or null. */
    Long experimentOf(Variant variant) {
        return entered.get(variant);
    }

    /** Whether an override put the user into this variant. */
    boolean isForced(Variant variant) {
        return forced.containsKey(variant);
    }
}
