/*
 * NamedValue yielding a RuntimeException for a test. getValue passes an empty AtomicReference to a
 * TestErrorTask through SdkThread.dispatch and returns its content afterwards, which is null
 * unless the task stored an exception.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorVariable extends NamedValue<RuntimeException> {
    final String testName;
    final ApptimizeTest test;
    final ApptimizeOptions options;

    TestErrorVariable(ApptimizeTest test, String testName, ApptimizeOptions options) {
        super();
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException getValue() {
        AtomicReference<RuntimeException> valueHolder = new AtomicReference<RuntimeException>();
        SdkThread.dispatch(new TestErrorTask(this, valueHolder));
        return valueHolder.get();
    }
}
