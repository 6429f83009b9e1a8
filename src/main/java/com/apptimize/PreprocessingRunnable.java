/*
 * Walks a frozen list of spec processors through continuations. The head fetches resources for the
 * config and is handed a runnable built from the config, the remaining tail and the completion
 * callback. A null list runs the completion callback directly.
 */
package com.apptimize;

final class PreprocessingRunnable extends BaseRunnable {

    final FrozenList<SpecProcessor> preprocessors;

    final BaseRunnable completionCallback;

    final BaseConfig metaData;

    PreprocessingRunnable(FrozenList<SpecProcessor> preprocessorList,BaseRunnable completionCallback,BaseConfig config) {
        preprocessors = preprocessorList;
        this.completionCallback = completionCallback;
        metaData = config;
    }

    @Override
    public void run() {
        if(preprocessors == null) {
            completionCallback.run();
            if(!EventBase.flowFlag) return;
        }
        preprocessors.head().fetchResources(metaData,StateManager.createRunnable(metaData,preprocessors.tail(),completionCallback));
    }
}
