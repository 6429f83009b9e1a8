package com.apptimize;

import android.view.View;

/**
 * Follows the layouts of an adapter view, whose children change as it scrolls: after each, its binding updates.
 */
class AdapterNodeManager implements View.OnLayoutChangeListener {
    private final AdapterViewNode node;

    AdapterNodeManager(AdapterViewNode node) {
        this.node = node;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.post(new AdapterNodeRefreshTask(this, node));
    }
}
