package com.apptimize;

import java.util.List;

/**
 * Posts an ApplyStylesCallback wrapping this task to the manager's notifier. The callback can then
 * reach the stored style version and style list through this task.
 */
class StyleUpdateTask extends BaseRunnable {
    final ExperimentManager manager;
    final Integer styleVersion;
    final List styles;

    StyleUpdateTask(ExperimentManager manager, Integer styleVersion, List styles) {
        this.manager = manager;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override public void run() {
        manager.notifier.post(new ApplyStylesCallback(this));
    }
}
