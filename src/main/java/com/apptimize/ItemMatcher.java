package com.apptimize;

/**
 * Tests items of eight kinds, with one matches overload per kind; each implementation decides,
 * kind by kind, whether an item matches.
 */
public interface ItemMatcher {
    boolean matches(Variant variant);

    boolean matches(Action action);

    boolean matches(ExperimentSpec experimentSpec);

    boolean matches(Condition condition);

    boolean matches(ConfigNode node);

    boolean matches(EventSpec eventSpec);

    boolean matches(RuntimeTarget runtime);

    boolean matches(VariantOverride override);
}
