package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Looks for the variant with a given id; stores it and ends the walk when found.
 */
class PageFinder extends VisitorAdapter {

    private final long id;
    private final AtomicReference<Variant> found;

    /**
     * @param spec the config being searched
     */
    PageFinder(ExperimentSpec spec, long id, AtomicReference<Variant> found) {
        this.id = id;
        this.found = found;
    }

    @Override
    public boolean matches(Variant variant) {
        if (variant.getId() == id) {
            found.set(variant);
            return false;
        }
        return true;
    }
}
