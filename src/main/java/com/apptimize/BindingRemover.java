package com.apptimize;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes back, on the main thread, the values that the changes replaced in a whole binding tree.
 */
class BindingRemover {
    private final ViewTaskDispatcher dispatcher;

    BindingRemover(ViewTaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void remove(Bindable root) {
        Set<Bindable> all = new LinkedHashSet<Bindable>();
        root.collectChildren(all);
        for (Bindable bindable : all) {
            if (bindable instanceof Binding) {
                dispatcher.post(new NodeEndRunnable(this, (Binding) bindable));
            }
        }
    }
}
