/*
 * Boolean-valued NamedValue whose getValue hands a holder preset to false to a BooleanValueTask
 * through SdkThread.dispatch, then returns the holder's content once dispatch returns, false
 * unless the task set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariable extends NamedValue<Boolean> {
    final ApptimizeOptions options;
    final String name;

    BooleanVariable(String name, ApptimizeOptions options) {
        super();
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean getValue() {
        AtomicBoolean valueHolder = new AtomicBoolean(false);
        SdkThread.dispatch(new BooleanValueTask(this, valueHolder));
        return valueHolder.get();
    }
}
