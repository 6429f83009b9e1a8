/*
 * Delays applying one adapter view node until the task is run, and holds the applier reference
 * alongside it.
 */
package com.apptimize;

class AdapterNodeRunnable extends BaseRunnable {

    final AdapterViewApplier owner;

    final AdapterViewNode adapterViewNode;

    AdapterNodeRunnable(AdapterViewApplier applier,AdapterViewNode node) {
        owner = applier;
        adapterViewNode = node;
    }

    @Override
    public void run() {
        adapterViewNode.apply();
    }
}
