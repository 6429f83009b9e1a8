/*
 * Event carrying start and end longs, which it reads from its builder at construction. writeTo
 * puts both into the output JSON, start first, and writeKey writes nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event carrying two long values.
 */
class TimestampEvent extends EventBase {
    public static TimestampEventBuilder<?> createFactory() {
        return new DefaultTimestampEventBuilder(EventKind.TIMESTAMP);
    }

    private long start;
    private long end;

    @Override
    protected void writeTo(JSONObject out) throws JSONException {
        out.put("", start);
        out.put("", end);
    }

    @Override
    protected void writeKey(JSONObject out) {
    }

    protected TimestampEvent(TimestampEventBuilder<?> builder) {
        super(builder);
        this.start = TimestampEventBuilder.startOf(builder);
        this.end = TimestampEventBuilder.endOf(builder);
    }
}
