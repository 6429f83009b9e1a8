/*
 * Gathers the resource keys named by each walked node's targeting rules into one set, so keys
 * repeated across rules are kept once.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the resource keys (URLs) that the rules of the walked elements name for the session.
 */
class PluginCollector extends Pipeline.Step {
    ExperimentFilter experimentFilter;
    SessionFilter sessionFilter;
    final Set<String> plugins = new HashSet<>();

    @Override
    boolean matchesNode(Node node) {
        List<TargetingRule> rules = new ArrayList<>();
        // Describable is tested first, so a node that is both contributes only its targets and
        // audiences; other node kinds add no rules.
        if (node instanceof Describable) {
            rules.addAll(((Describable) node).getTargets());
            rules.addAll(((Describable) node).getAudiences());
        } else if (node instanceof Condition) {
            rules.addAll(((Condition) node).getAnyRules());
            rules.addAll(((Condition) node).getAllRules());
        }
        for (TargetingRule rule : rules) {
            // A rule that throws is logged and skipped, and the other rules still add their keys.
            try {
                plugins.addAll(rule.getKeys(sessionFilter.getSettings()));
            } catch (RuntimeException e) {
                Logger.warn(StateManager.TAG, "no resource key for a rule", e);
            }
        }
        // Returning true lets the walk go on into the children.
        return true;
    }
}
