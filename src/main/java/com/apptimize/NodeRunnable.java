/*
 * Delays applying one binding until the task is run, and holds the applier reference alongside it.
 */
package com.apptimize;

class NodeRunnable extends BaseRunnable {

    final BindingApplier owner;

    final Binding node;

    NodeRunnable(BindingApplier applier,Binding binding) {
        owner = applier;
        node = binding;
    }

    @Override
    public void run() {
        node.apply();
    }
}
