package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes in force (rule sets of the current experiments) and their revision.
 */
final class BindingState {
    private List<RuleSet> ruleSets = Collections.emptyList();
    private int revision;

    synchronized List<RuleSet> getRuleSets() {
        return ruleSets;
    }

    synchronized int getRevision() {
        return revision;
    }

    /** Puts new rule sets in force; the revision grows when they differ. */
    synchronized void set(List<RuleSet> ruleSets) {
        List<RuleSet> copy = ruleSets == null ? Collections.<RuleSet>emptyList()
                : Collections.unmodifiableList(new ArrayList<RuleSet>(ruleSets));
        if (!copy.equals(this.ruleSets)) {
            this.ruleSets = copy;
            revision++;
        }
    }
}
