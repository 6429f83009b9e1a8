package com.apptimize;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Has every binding of a tree apply itself afresh, on the main thread.
 */
class NodeVisitor {
    private final ViewTaskDispatcher dispatcher;

    NodeVisitor(ViewTaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void visit(Bindable root) {
        Set<Bindable> all = new LinkedHashSet<Bindable>();
        root.collectChildren(all);
        for (Bindable bindable : all) {
            if (bindable instanceof Binding) {
                dispatcher.post(new NodeDispatchTask(this, (Binding) bindable));
            }
        }
    }
}
