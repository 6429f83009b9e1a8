package com.apptimize;

import java.io.Serializable;

/** Checks for what the SDK sends between processes. */
final class ApptimizeInternal {

    private ApptimizeInternal() {
    }

    // Each argument of a call sent to the other processes must be Serializable (or null).
    static void checkSerializable(Object[] params) {
        if (params == null) {
            return;
        }
        for (Object param : params) {
            if (param != null && !(param instanceof Serializable)) {
                throw new IllegalArgumentException("not serializable: " + param.getClass().getName());
            }
        }
    }
}
