package com.apptimize;

import org.json.JSONObject;

/**
 * An event with no fields of its own.
 */
class NoOpEvent extends EventBase
{
    public static NoOpEventBuilder<?> createFactory() {
        return new DefaultNoOpEventBuilder(EventKind.NO_OP);
    }

    @Override
    protected void writeTo(JSONObject out) {
        // nothing
    }

    protected NoOpEvent(NoOpEventBuilder<?> builder) {
        super(builder);
    }
}
