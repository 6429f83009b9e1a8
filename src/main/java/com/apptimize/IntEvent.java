/*
 * EventBase subclass holding one int, which it reads from its builder at construction. writeTo
 * puts that int into the output JSON, and writeKey writes nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event carrying a single integer value.
 */
class IntEvent extends EventBase
{
    public static IntEventBuilder<?> createInstance() {
        return new DefaultIntEventBuilder(EventKind.INT);
    }

    private int value;

    @Override
    protected void writeTo(JSONObject out) throws JSONException {
        out.put("", value);
    }

    @Override
    protected void writeKey(JSONObject out) {
    }

    protected IntEvent(IntEventBuilder<?> builder) {
        super(builder);
        this.value = IntEventBuilder.valueOf(builder);
    }
}
