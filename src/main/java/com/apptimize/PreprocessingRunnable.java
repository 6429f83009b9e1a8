package com.apptimize;

final class PreprocessingRunnable extends BaseRunnable {

    final PreprocessorList preprocessors;

    final BaseRunnable completionCallback;

    final BaseConfig metaData;

    PreprocessingRunnable(PreprocessorList preprocessorList,BaseRunnable baserunnable,BaseConfig config) {
        preprocessors = preprocessorList;
        completionCallback = baserunnable;
        metaData = config;
    }

    @Override
    public void run() {
        if(preprocessors == null) {
            completionCallback.run();
            if(!EventBase.flowFlag) return;
        }
        ((Preprocessor) preprocessors.head()).process(metaData,StateManager.createRunnable(metaData,preprocessors.tail(),completionCallback));
    }
}
