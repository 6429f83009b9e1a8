package com.apptimize;

import org.json.JSONObject;

/**
 * An event that writes no fields of its own.
 */
class SimpleEvent extends EventBase
{
    public static SimpleEventBuilder<?> createFactory() {
        return new DefaultSimpleEventBuilder(EventKind.SIMPLE);
    }

    @Override
    protected void writeTo(JSONObject out) {
        // no extra fields
    }

    protected SimpleEvent(SimpleEventBuilder<?> builder) {
        super(builder);
    }
}
