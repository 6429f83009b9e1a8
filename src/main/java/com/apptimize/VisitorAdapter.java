package com.apptimize;

/**
 * Base of the tree visitors: every overload answers true (go on); a visitor overrides only the element types
 * it cares about.
 */
abstract class VisitorAdapter implements ItemMatcher {

    @Override
    public boolean matches(Variant variant) {
        return true;
    }

    @Override
    public boolean matches(Action action) {
        return true;
    }

    @Override
    public boolean matches(ExperimentSpec experimentSpec) {
        return true;
    }

    @Override
    public boolean matches(Condition condition) {
        return true;
    }

    @Override
    public boolean matches(ConfigNode node) {
        return true;
    }

    @Override
    public boolean matches(EventSpec eventSpec) {
        return true;
    }

    @Override
    public boolean matches(RuntimeTarget runtime) {
        return true;
    }

    @Override
    public boolean matches(VariantOverride override) {
        return true;
    }
}
