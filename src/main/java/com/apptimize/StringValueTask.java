/*
 * Reads a string variable's value on the SDK thread and hands it back through the shared
 * AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * On the SDK thread: reads the value of a {@link StringVariable} (its default when the session has none).
 */
class StringValueTask extends BaseRunnable {
    final StringVariable owner;
    final AtomicReference<String> returnValue;

    StringValueTask(StringVariable owner, AtomicReference<String> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When a guard is set and its log call returns true, the task ends and returnValue keeps
        // what it held.
        if (Apptimize.guard != null && Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, owner.getName())) {
            return;
        }
        ApptimizeSession session = Apptimize.core;
        // With no session, returnValue is left unchanged; otherwise the session's value for the
        // declared variable is cast to a String.
        if (session != null) {
            ApptimizeVar<String> var = ApptimizeVar.declare(new ApptimizeVar<String>(owner.varName, ApptimizeVar.STRING_TYPE, owner.defaultValue, null));
            returnValue.set(var.cast(session.getVariable((ApptimizeVar) var)));
        }
    }
}
