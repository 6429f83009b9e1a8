/*
 * Completion callback that, when its operation finishes, asks the ExperimentManager to load
 * experiments again, passing false.
 */
package com.apptimize;

class RefreshTask implements CompletionCallback {
    final ExperimentManager experimentManager;

    private RefreshTask(ExperimentManager experimentManager) {
        super();
        this.experimentManager = experimentManager;
    }

    /**
     * The task argument is not kept; only the manager is stored.
     */
    RefreshTask(ExperimentManager experimentManager, ApplyExperimentsTask task) {
        this(experimentManager);
    }

    @Override
    public void onComplete() {
        this.experimentManager.loadExperiments(false);
    }
}
