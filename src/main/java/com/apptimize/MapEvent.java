/*
 * Event holding a name and a property map taken from its builder. The map is copied into a HashMap
 * and wrapped unmodifiable, so later builder changes don't reach the event. writeTo puts the name,
 * then the properties as a nested JSONObject, into the output.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic event containing a name and an arbitrary map of properties.
 */
class MapEvent extends EventBase
{
    public static MapEventBuilder<?> createFactory() {
        return new DefaultMapEventBuilder(EventKind.MAP);
    }

    private final String name;
    private final Map<String, Object> properties;

    @Override
    protected void writeTo(JSONObject out) throws JSONException {
        out.put("", name);
        out.put("", new JSONObject(properties));
    }

    protected MapEvent(MapEventBuilder<?> builder) {
        super(builder);
        this.name = MapEventBuilder.nameOf(builder);
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(MapEventBuilder.propertiesOf(builder)));
    }
}
