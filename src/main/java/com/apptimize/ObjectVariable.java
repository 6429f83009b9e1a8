/*
 * Object-valued NamedValue keeping a default, an ApptimizeVar and options. getValue presets an
 * AtomicReference with the default, dispatches an ObjectValueTask on it through SdkThread, and
 * returns what the reference holds once dispatch returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariable extends NamedValue<Object>
{
    final ApptimizeOptions options;
    final ApptimizeVar apptimizeVar;
    final Object defaultValue;

    ObjectVariable(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        super();
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object getValue() {
        AtomicReference<Object> valueHolder = new AtomicReference<Object>(this.defaultValue);
        SdkThread.dispatch(new ObjectValueTask(this, valueHolder));
        return valueHolder.get();
    }
}
