package com.apptimize;

import android.app.Activity;

class ApplyStylesCallback extends ActivityCallback {
    final StyleUpdateTask styleUpdateTask;
    ApplyStylesCallback(StyleUpdateTask updateTask) {
        styleUpdateTask = updateTask;
    }
    @Override
    public void onActivity(Activity activity) {
        // Skip if the style version changed since this update was scheduled.
        if (!ListUtil.areEqual((Object) styleUpdateTask.owner.styleStore.getVersion(), (Object) styleUpdateTask.styleVersion)) {
            return;
        }

        styleUpdateTask.owner.styleStore.setStyles(styleUpdateTask.styles);

        // Re-apply the styles to every bound view.
        for (ViewBinder binder : styleUpdateTask.owner.getBinders()) {
            binder.applyStyles(styleUpdateTask.owner.styleStore);
        }
    }
}
