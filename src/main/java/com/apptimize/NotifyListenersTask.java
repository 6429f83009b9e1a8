package com.apptimize;

/**
 * Refreshes each view binder of the originating task's experiment manager, passing that manager's
 * applier to every one.
 */
class NotifyListenersTask extends BaseRunnable {
    final ApplyExperimentsTask task;

    NotifyListenersTask(ApplyExperimentsTask task) {
        this.task = task;
    }

    @Override public void run() {
        for (ViewBinder viewBinder : task.manager.getViewBinders()) {
            viewBinder.refresh(task.manager.applier);
        }
    }
}
