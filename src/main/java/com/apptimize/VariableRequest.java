package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Declares a dynamic variable on the SDK thread and yields the declared one.
 */
final class VariableRequest extends NamedValue<ApptimizeVar> {
    final ApptimizeVar apptimizeVar;

    VariableRequest(ApptimizeVar apptimizeVar) {
        super();
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar getValue() {
        AtomicReference<ApptimizeVar> valueHolder = new AtomicReference<ApptimizeVar>(this.apptimizeVar);
        SdkThread.dispatch(new VariableGetTask(this, valueHolder));
        return valueHolder.get();
    }
}
