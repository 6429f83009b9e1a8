/*
 * Builder state for an event with a name and a property map; each setter returns self() for
 * chaining, and the static nameOf and propertiesOf read the fields back.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Builder of a {@link MapEvent}.
 */
abstract class MapEventBuilder<B extends MapEventBuilder<B>> extends Request<B, MapEvent> {
    private String name;
    private Map<String, Object> properties = Collections.emptyMap();

    MapEventBuilder(EventKind kind) {
        super(kind);
    }

    B setName(String name) {
        this.name = name;
        return self();
    }

    B setProperties(Map<String, Object> properties) {
        // Null falls back to the empty map, so propertiesOf never returns null; the name stays
        // null until set.
        this.properties = properties != null ? properties : Collections.<String, Object>emptyMap();
        return self();
    }

    static String nameOf(MapEventBuilder<?> builder) {
        return builder.name;
    }

    static Map<String, Object> propertiesOf(MapEventBuilder<?> builder) {
        return builder.properties;
    }
}
