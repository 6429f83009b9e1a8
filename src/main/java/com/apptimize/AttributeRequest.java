package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads one of the session's stored values on the SDK thread.
 */
final class AttributeRequest extends NamedValue<Object> {
    final String attributeName;

    AttributeRequest(String attributeName) {
        super();
        this.attributeName = attributeName;
    }

    @Override
    public Object getValue() {
        AtomicReference<Object> valueHolder = new AtomicReference<Object>();
        SdkThread.dispatch(new VariableFetchTask(this, valueHolder));
        return valueHolder.get();
    }
}
