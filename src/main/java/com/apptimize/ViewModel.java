package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes as seen from one view: the property bindings that apply to the view itself, the events and
 * actions of those changes, and the changes still on their way down to descendants (each with the next step of
 * its path that a child must match).
 */
final class ViewModel {
    private static final ValueResolver NO_VALUES = new ValueResolver() {
        @Override
        public Object resolve(String key) {
            return null;
        }
    };

    private static final ViewModel EMPTY = new ViewModel(Collections.<Pending>emptyList(),
            Collections.<PropertyBinding>emptyList(), Collections.<DiffEvent>emptyList(),
            Collections.<ViewAction>emptyList(), null);

    /** A change whose path has been matched up to (not including) step {@code next}. */
    private static final class Pending {
        final RuleSet ruleSet;
        final int next;
        final String key;

        Pending(RuleSet ruleSet, int next, String key) {
            this.ruleSet = ruleSet;
            this.next = next;
            this.key = key;
        }
    }

    private final List<Pending> pending;
    private final List<PropertyBinding> diff;
    private final List<DiffEvent> events;
    private final List<ViewAction> actions;
    private final Integer revision;

    private ViewModel(List<Pending> pending, List<PropertyBinding> diff, List<DiffEvent> events,
                      List<ViewAction> actions, Integer revision) {
        this.pending = pending;
        this.diff = diff;
        this.events = events;
        this.actions = actions;
        this.revision = revision;
    }

    static ViewModel empty() {
        return EMPTY;
    }

    /** The model above the root of a view tree: every change with a path, none matched yet. */
    static ViewModel root(List<RuleSet> ruleSets, Integer revision) {
        List<Pending> pending = new ArrayList<Pending>();
        for (RuleSet ruleSet : ruleSets) {
            if (!ruleSet.conditions.isEmpty()) {
                pending.add(new Pending(ruleSet, 0, PropertyMap.toJsonArray(ruleSet.conditions).toString()));
            }
        }
        return new ViewModel(pending, Collections.<PropertyBinding>emptyList(),
                Collections.<DiffEvent>emptyList(), Collections.<ViewAction>emptyList(), revision);
    }

    /** Nothing applies here or below. */
    boolean isEmpty() {
        return pending.isEmpty() && diff.isEmpty();
    }

    List<PropertyBinding> getDiff() {
        return diff;
    }

    List<DiffEvent> getEvents() {
        return events;
    }

    List<ViewAction> getActions() {
        return actions;
    }

    Integer getRevision() {
        return revision;
    }

    /**
     * The model of a child described by {@code descriptor}: the changes whose next path step it matches (keys
     * the descriptor lacks come from {@code resolver}; null: none).
     */
    ViewModel forChild(PropertyMap descriptor, ValueResolver resolver) {
        if (pending.isEmpty()) {
            return revision == null ? EMPTY : new ViewModel(Collections.<Pending>emptyList(),
                    Collections.<PropertyBinding>emptyList(), Collections.<DiffEvent>emptyList(),
                    Collections.<ViewAction>emptyList(), revision);
        }
        ValueResolver values = resolver == null ? NO_VALUES : resolver;
        List<Pending> next = new ArrayList<Pending>();
        List<PropertyBinding> bindings = new ArrayList<PropertyBinding>();
        List<DiffEvent> newEvents = new ArrayList<DiffEvent>();
        List<ViewAction> newActions = new ArrayList<ViewAction>();
        for (Pending p : pending) {
            if (p.ruleSet.conditions.get(p.next).countMatches(descriptor, values) < 0) {
                continue;
            }
            if (p.next + 1 < p.ruleSet.conditions.size()) {
                next.add(new Pending(p.ruleSet, p.next + 1, p.key));
                continue;
            }
            for (RuleItem item : p.ruleSet.items) {
                bindings.add(PropertyBinding.of(item));
            }
            newEvents.add(new DiffEvent(p.key));
            newActions.add(new ViewAction(ViewAction.START, p.key));
            newActions.add(new ViewAction(ViewAction.END, p.key));
        }
        return new ViewModel(next, bindings, newEvents, newActions, revision);
    }
}
