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
        if (!java.util.Objects.equals(styleUpdateTask.manager.styleStore.getVersion(), styleUpdateTask.styleVersion)) {
            return;
        }

        styleUpdateTask.manager.styleStore.setStyles(styleUpdateTask.styles);

        // Re-apply the styles to every bound view.
        for (ViewBinder binder : styleUpdateTask.manager.getViewBinders()) {
            binder.applyStyles(styleUpdateTask.manager.styleStore);
        }
    }
}
