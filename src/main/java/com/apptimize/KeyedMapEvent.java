/*
 * Event that serializes a name, an event-type key and a property map into JSON. The constructor
 * copies all three from the builder, snapshotting the properties into a HashMap wrapped read-only,
 * so later builder changes don't reach the event. writeTo first calls writeKey for the name and
 * type, then adds the properties as a nested JSONObject.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic event containing a name, type, and an arbitrary map of properties.
 */
class KeyedMapEvent extends EventBase {
    public static KeyedMapEventBuilder<?> createFactory() {
        return new DefaultKeyedMapEventBuilder(EventKind.KEYED_MAP);
    }

    private final String name;
    private final EventType type;
    private final Map<String, Object> properties;

    @Override
    protected void writeTo(JSONObject out) throws JSONException {
        writeKey(out);
        out.put("", new JSONObject(properties));
    }

    @Override
    protected void writeKey(JSONObject out) throws JSONException {
        out.put("", name);
        out.put("", type.getKey());
    }

    protected KeyedMapEvent(KeyedMapEventBuilder<?> builder) {
        super(builder);
        this.name = KeyedMapEventBuilder.nameOf(builder);
        this.type = KeyedMapEventBuilder.typeOf(builder);
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(KeyedMapEventBuilder.propertiesOf(builder)));
    }
}
