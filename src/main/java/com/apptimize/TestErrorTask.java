package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * On the SDK thread: runs a {@link TestErrorVariable}'s code-block test and keeps the RuntimeException it ended with.
 */
class TestErrorTask extends BaseRunnable {
    final TestErrorVariable owner;
    final AtomicReference<RuntimeException> returnValue;

    TestErrorTask(TestErrorVariable owner, AtomicReference<RuntimeException> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        ApptimizeSession session = Apptimize.core;
        if (session == null
                || (Apptimize.guard != null && Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, owner.getName()))) {
            // No session to ask: the original code runs.
            try {
                owner.test.baseline();
            } catch (RuntimeException e) {
                returnValue.set(e);
            }
            return;
        }
        returnValue.set(session.runTest(owner.testName, owner.test));
    }
}
