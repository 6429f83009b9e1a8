package com.apptimize;

import java.util.List;

/**
 * Collects every variant of a config.
 */
class VariantListCollector extends VisitorAdapter {

    private final List<Variant> variants;

    /**
     * @param spec the config being walked
     */
    VariantListCollector(ExperimentSpec spec, List<Variant> variants) {
        this.variants = variants;
    }

    @Override
    public boolean matches(Variant variant) {
        variants.add(variant);
        return true;
    }
}
