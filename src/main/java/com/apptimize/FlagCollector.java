package com.apptimize;

import java.util.List;

/**
 * Collects a {@link Flag} for every config node of every variant of a config.
 */
class FlagCollector extends VisitorAdapter {

    private final List<Flag> flags;

    /**
     * @param spec the config being walked
     */
    FlagCollector(ExperimentSpec spec, List<Flag> flags) {
        this.flags = flags;
    }

    @Override
    public boolean matches(Variant variant) {
        for (ConfigNode node : variant.getNodes()) {
            flags.add(new Flag(variant.getId(), node));
        }
        return true;
    }
}
