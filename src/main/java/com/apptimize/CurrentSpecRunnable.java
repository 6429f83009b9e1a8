package com.apptimize;

/**
 * Runs the spec's processors over cached resources only, one after the other, then the completion callback.
 */
final class CurrentSpecRunnable extends BaseRunnable {

    final FrozenList<SpecProcessor> preprocessors;

    final BaseRunnable completionCallback;

    final BaseConfig metaData;

    CurrentSpecRunnable(FrozenList<SpecProcessor> preprocessorList, BaseRunnable completionCallback, BaseConfig config) {
        preprocessors = preprocessorList;
        this.completionCallback = completionCallback;
        metaData = config;
    }

    @Override
    public void run() {
        if (preprocessors == null) {
            completionCallback.run();
            return;
        }
        preprocessors.head().loadCachedResources(metaData, StateManager.createPendingRunnable(metaData, preprocessors.tail(), completionCallback));
    }
}
