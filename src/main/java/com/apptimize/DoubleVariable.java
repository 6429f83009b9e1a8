/*
 * Double-valued NamedValue holding a default, a variable name and options. getValue presets an
 * AtomicReference with the default, dispatches a DoubleValueTask on it through SdkThread, and
 * returns what the reference holds once dispatch returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariable extends NamedValue<Double>
{
    final double defaultValue;
    final ApptimizeOptions options;
    final String varName;

    DoubleVariable(double defaultValue, String name, ApptimizeOptions options) {
        super();
        this.defaultValue = defaultValue;
        this.varName = name;
        this.options = options;
    }

    @Override
    public Double getValue() {
        AtomicReference<Double> valueHolder = new AtomicReference<Double>(this.defaultValue);
        SdkThread.dispatch(new DoubleValueTask(this, valueHolder));
        return valueHolder.get();
    }
}
