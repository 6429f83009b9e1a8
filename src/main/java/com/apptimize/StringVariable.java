/*
 * String-valued NamedValue holding a default, a variable name and options. getValue presets an
 * AtomicReference with the default, dispatches a StringValueTask on it through SdkThread, and
 * returns the reference's content once dispatch returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariable extends NamedValue<String>
{
    final ApptimizeOptions options;
    final String defaultValue;
    final String varName;

    StringVariable(String defaultValue, String name, ApptimizeOptions options) {
        super();
        this.defaultValue = defaultValue;
        this.varName = name;
        this.options = options;
    }

    @Override
    public String getValue() {
        AtomicReference<String> valueHolder = new AtomicReference<String>(this.defaultValue);
        SdkThread.dispatch(new StringValueTask(this, valueHolder));
        return valueHolder.get();
    }
}
