/*
 * Registers a fragment with the tracker, then updates its view. When visibility checks are off or
 * the fragment is recorded as visible, the changes resolved for the fragment, its root view and
 * its pager position are applied. Otherwise the fragment is forgotten and a null change set is
 * applied to its root.
 */
package com.apptimize;

import android.view.View;

class FragmentRunnable extends BaseRunnable {

    final ExperimentManager experimentManager;

    final Object fragment;

    final View root;

    final Integer pageAdapterPosition;

    FragmentRunnable(ExperimentManager manager,Object fragment,View fragmentView,Integer position) {
        experimentManager = manager;
        this.fragment = fragment;
        root = fragmentView;
        pageAdapterPosition = position;
    }

    @Override
    public void run() {
        experimentManager.fragmentTracker.track(fragment);
        // A fragment with no recorded visibility counts as not visible.
        Boolean visible = experimentManager.visibleFragments.get(fragment);
        if(!experimentManager.checkVisibility || (visible != null) && visible.booleanValue()) {
            experimentManager.applyChanges(experimentManager.resolveChanges(fragment,root,pageAdapterPosition),root);
            if(ExperimentManager.flowCounter == 0) {
                return;
            }
        }
        experimentManager.forgetFragment(fragment,pageAdapterPosition);
        experimentManager.applyChanges(null,root);
    }
}
