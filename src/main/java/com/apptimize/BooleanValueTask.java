/*
 * Runs on the SDK thread and writes a BooleanVariable's session value into the AtomicBoolean that
 * the caller then reads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On the SDK thread: reads the value of a {@link BooleanVariable} (false when the session has none).
 */
class BooleanValueTask extends BaseRunnable {
    final BooleanVariable owner;
    final AtomicBoolean returnValue;

    BooleanValueTask(BooleanVariable owner, AtomicBoolean returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When the guard's log call returns true, the task stops here and leaves returnValue
        // unchanged.
        if (Apptimize.guard != null && Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, owner.getName())) {
            return;
        }
        ApptimizeSession session = Apptimize.core;
        if (session != null) {
            // Declares the variable with default FALSE; an earlier declaration with the same name
            // and type is reused.
            ApptimizeVar<Boolean> var = ApptimizeVar.declare(new ApptimizeVar<Boolean>(owner.name, ApptimizeVar.BOOLEAN_TYPE, Boolean.FALSE, null));
            // Only a value equal to Boolean.TRUE sets true; null or any other value sets false.
            // Without a session, returnValue is left as it was.
            returnValue.set(Boolean.TRUE.equals(var.cast(session.getVariable((ApptimizeVar) var))));
        }
    }
}
