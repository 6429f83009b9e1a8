package com.apptimize;

import java.util.List;

/**
 * An element that carries targeting rules and audience rules.
 */
interface Describable {

    /**
     * Targeting rules of this element (never null).
     */
    List<TargetingRule> getTargets();

    /**
     * Audience rules of this element (never null).
     */
    List<TargetingRule> getAudiences();
}
