package com.apptimize;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * For the metadata walk: lets only the first (baseline) variant of each experiment pass, and tags it with
 * its experiment's id.
 */
class TagRules extends Pipeline.Step {
    private final Map<Variant, Long> baselines = new IdentityHashMap<>();

    @Override
    public boolean matches(Action action) {
        List<Variant> variants = action.getVariants();
        if (!variants.isEmpty()) {
            baselines.put(variants.get(0), action.getId());
        }
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        return baselines.containsKey(variant);
    }

    /** Id of the experiment whose baseline this variant is, or null. */
    Long experimentOf(Variant variant) {
        return baselines.get(variant);
    }
}
