package com.apptimize;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows the fragments whose views carry changes, and has a fragment's root binder take the fragment's path step.
 */
class FragmentTracker {
    final ExperimentManager owner;
    private final Map<Object, Boolean> tracked = new WeakHashMap<Object, Boolean>();

    FragmentTracker(ExperimentManager owner) {
        this.owner = owner;
    }

    synchronized void track(Object fragment) {
        tracked.put(fragment, Boolean.TRUE);
    }

    /** Whether the fragment was tracked. */
    synchronized boolean forget(Object fragment) {
        return tracked.remove(fragment) != null;
    }

    /** Later, on the main thread: the binder's paths start with the step of the fragment at the position. */
    void dispatch(Object fragment, int position, ViewBinder binder) {
        owner.notifier.schedule(new FragmentDispatchTask(this, fragment, position, binder));
    }
}
