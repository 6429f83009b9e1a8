package com.apptimize;

/**
 * Deferred call that updates a binding node when run. The updater is stored but not used.
 */
class NodeRefreshTask extends BaseRunnable {
    final NodeUpdater updater;
    final Binding node;

    NodeRefreshTask(NodeUpdater updater, Binding node) {
        this.updater = updater;
        this.node = node;
    }

    @Override public void run() {
        node.update();
    }
}
