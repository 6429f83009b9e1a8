/*
 * Delays resetting one binding until the task is run, and holds the remover reference alongside
 * it.
 */
package com.apptimize;

class NodeEndRunnable extends BaseRunnable {

    final BindingRemover owner;

    final Binding node;

    NodeEndRunnable(BindingRemover remover,Binding binding) {
        owner = remover;
        node = binding;
    }

    @Override
    public void run() {
        node.reset();
    }
}
