package com.apptimize;

/**
 * Deferred call that applies a binding node when run. The visitor is stored but not used.
 */
class NodeDispatchTask extends BaseRunnable {
    final NodeVisitor visitor;
    final Binding node;

    NodeDispatchTask(NodeVisitor visitor, Binding node) {
        this.visitor = visitor;
        this.node = node;
    }

    @Override public void run() {
        node.apply();
    }
}
