/*
 * Wraps an activity task so that it runs only while the state cache is absent or reports disabled.
 * If the state becomes enabled while the delegate runs, the shared state is reset afterwards. Both
 * run variants use the same check, run, recheck order.
 */
package com.apptimize;

import android.app.Activity;

class GuardedActivityCallback implements ActivityTask {
    private final SdkStateCache guard;
    private final ActivityTask delegate;
    
    public GuardedActivityCallback(final SdkStateCache cache, final ActivityTask callback) {
        guard = cache;
        delegate = callback;
    }
    
    @Override
    public void run() {
        // A null cache means there is no guard, so the delegate always runs.
        if (guard != null && guard.isEnabled()) {
            return;
        }
        
        delegate.run();
        
        if (guard != null && guard.isEnabled()) {
            // the state was enabled while the delegate ran
            StateResetter.reset();
        }
    }

    @Override
    public void run(Activity activity) {
        if (guard != null && guard.isEnabled()) {
            return;
        }
        
        delegate.run(activity);
        
        if (guard != null && guard.isEnabled()) {
            // the state was enabled while the delegate ran
            StateResetter.reset();
        }
    }
}
