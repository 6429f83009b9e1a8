/*
 * Builder state for an event with a name, an EventType and a property map; each setter returns
 * self() for chaining, and the static nameOf, typeOf and propertiesOf let other code read the
 * fields back.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Builder of a {@link KeyedMapEvent}.
 */
abstract class KeyedMapEventBuilder<B extends KeyedMapEventBuilder<B>> extends Request<B, KeyedMapEvent> {
    private String name;
    private EventType type;
    /**
     * Starts as an empty map, so propertiesOf never returns null even when setProperties is never
     * called.
     */
    private Map<String, Object> properties = Collections.emptyMap();

    KeyedMapEventBuilder(EventKind kind) {
        super(kind);
    }

    B setName(String name) {
        this.name = name;
        return self();
    }

    B setType(EventType type) {
        this.type = type;
        return self();
    }

    B setProperties(Map<String, Object> properties) {
        // Null falls back to the empty map; a non-null map is kept by reference, so the caller's
        // later changes show through.
        this.properties = properties != null ? properties : Collections.<String, Object>emptyMap();
        return self();
    }

    static String nameOf(KeyedMapEventBuilder<?> builder) {
        return builder.name;
    }

    static EventType typeOf(KeyedMapEventBuilder<?> builder) {
        return builder.type;
    }

    static Map<String, Object> propertiesOf(KeyedMapEventBuilder<?> builder) {
        return builder.properties;
    }
}
