/*
 * Records an event on each intercepted call. It merges the properties stored for the receiving
 * object with the map given as the first argument, builds a key through the tracker and records
 * the event with the configured source.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class MergedPropertiesHook extends MethodHandler {
    final Map               properties;
    final EventType source;
    final PropertyTracker outer;

    MergedPropertiesHook(PropertyTracker outer, Map properties, EventType source)
    {
        this.outer      = outer;
        this.properties  = properties;
        this.source = source;
    }

    @Override
    public void invoke(Method thisMethod, Object thisObject, Object[] arguments)
    {
        // Creates an empty map on the receiver's first call, so the copy below always has a map to
        // copy from.
        if (!properties.containsKey(thisObject)) {
            properties.put(thisObject, new HashMap<Object, Object>());
        }

        Map mergedProps = new HashMap();
        mergedProps.putAll((Map) properties.get(thisObject));
        // Argument entries overwrite stored ones with the same key; the stored map itself stays
        // unchanged.
        mergedProps.putAll((Map) arguments[0]);
        String key = outer.buildKey(thisObject, mergedProps);
        outer.recorder.recordEvent(key, this.source, mergedProps);
        if (PropertyTracker.countingEnabled) Stats.totalCount++;
    }
}
