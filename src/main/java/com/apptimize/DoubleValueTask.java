/*
 * Runs on the SDK thread and answers a DoubleVariable's read by filling the shared
 * AtomicReference, which the caller reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * On the SDK thread: reads the value of a {@link DoubleVariable} (its default when the session has none).
 */
class DoubleValueTask extends BaseRunnable {
    final DoubleVariable owner;
    final AtomicReference<Double> returnValue;

    DoubleValueTask(DoubleVariable owner, AtomicReference<Double> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's log call returns true, the task stops and the reference keeps whatever
        // it held before.
        if (Apptimize.guard != null && Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, owner.getName())) {
            return;
        }
        ApptimizeSession session = Apptimize.core;
        // With no session in Apptimize.core, nothing is written to the reference.
        if (session != null) {
            // The variable is declared from the owner's name and default, then its session value
            // is cast to Double.
            ApptimizeVar<Double> var = ApptimizeVar.declare(new ApptimizeVar<Double>(owner.varName, ApptimizeVar.DOUBLE_TYPE, owner.defaultValue, null));
            returnValue.set(var.cast(session.getVariable((ApptimizeVar) var)));
        }
    }
}
