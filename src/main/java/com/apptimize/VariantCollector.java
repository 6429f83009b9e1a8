package com.apptimize;

import java.util.List;

/**
 * Collects every rule set (visual change) a config may apply: those of its filter nodes and of its conditions.
 */
class VariantCollector extends VisitorAdapter {

    private final List<RuleSet> rules;

    /**
     * @param spec the config being walked
     */
    VariantCollector(ExperimentSpec spec, List<RuleSet> rules) {
        this.rules = rules;
    }

    @Override
    public boolean matches(ConfigNode node) {
        node.collectFilters(rules);
        return true;
    }

    @Override
    public boolean matches(Condition condition) {
        rules.add(condition.getRuleSet());
        return true;
    }
}
