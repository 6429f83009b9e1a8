package com.apptimize;

/**
 * Makes the delayed tasks of the SDK's stores.
 */
class TaskFactory {

    // A delayed run of the callback; requests made while one waits join it.
    TaskScheduler create(RefreshCallback callback) {
        return new TaskScheduler(callback);
    }
}
