/*
 * Reads one ObjectVariable's value from the current session into the AtomicReference the caller
 * holds; if the guard's log call returns true or no session exists, the reference is left as it
 * was.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * On the SDK thread: reads the value of an {@link ObjectVariable}'s dynamic variable.
 */
class ObjectValueTask extends BaseRunnable {
    final ObjectVariable owner;
    final AtomicReference<Object> returnValue;

    ObjectValueTask(ObjectVariable owner, AtomicReference<Object> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        if (Apptimize.guard != null && Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, owner.getName())) {
            return;
        }
        ApptimizeSession session = Apptimize.core;
        if (session != null) {
            returnValue.set(session.getVariable(owner.apptimizeVar));
        }
    }
}
