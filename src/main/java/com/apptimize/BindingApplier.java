package com.apptimize;

import java.util.List;

/**
 * Puts the visual changes in force and has bindings apply them on the main thread.
 */
class BindingApplier {
    private final BindingState state;
    private final ViewTaskDispatcher dispatcher;

    BindingApplier(BindingState state, ViewTaskDispatcher dispatcher) {
        this.state = state;
        this.dispatcher = dispatcher;
    }

    /** The rule sets of the current experiments become the changes in force. */
    void apply(List<RuleSet> ruleSets) {
        state.set(ruleSets);
    }

    BindingState getState() {
        return state;
    }

    /** The binding applies itself afresh, later on the main thread. */
    void schedule(Binding binding) {
        dispatcher.post(new NodeRunnable(this, binding));
    }
}
