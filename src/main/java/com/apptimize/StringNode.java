package com.apptimize;

/**
 * A node whose payload is a string, such as the name of the code-block method a test runs.
 */
public class StringNode extends KeyedValue {

    public StringNode(final String key, final String value, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
        super(key, value, enabled, targeting, audience);
    }

    @Override
    public String getTypeName() {
        return keys[14];
    }

    @Override
    public Object getPayload() {
        return value;
    }
}
