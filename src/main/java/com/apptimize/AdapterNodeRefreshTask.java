/*
 * Deferred call that updates one adapter view node when run. The manager reference is stored, but
 * run does not use it.
 */
package com.apptimize;

class AdapterNodeRefreshTask extends BaseRunnable {
    final AdapterNodeManager manager;
    final AdapterViewNode adapterViewNode;

    AdapterNodeRefreshTask(AdapterNodeManager manager, AdapterViewNode adapterViewNode) {
        this.manager = manager;
        this.adapterViewNode = adapterViewNode;
    }

    @Override public void run() {
        adapterViewNode.update();
    }
}
