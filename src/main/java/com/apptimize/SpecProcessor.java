package com.apptimize;

import java.util.List;

/**
 * Prepares the resources a config needs before allocation runs over it.
 */
interface SpecProcessor {
    /** Fetches the config's resources, then runs {@code next}. */
    void fetchResources(BaseConfig config, BaseRunnable next);

    /** Loads the config's resources from the cache only, then runs {@code next}. */
    void loadCachedResources(BaseConfig config, BaseRunnable next);

    boolean isCached(List<RuleSet> ruleSets);
}
