/*
 * Stores a key/value pair for each intercepted object: the first two arguments are put into that
 * object's map inside the properties map it was given.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertySetHook extends MethodHandler {
    final Map properties;
    final PropertyTracker outer;

    PropertySetHook(PropertyTracker outer, Map properties)
    {
        this.outer = outer;
        this.properties = properties;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args)
    {
        // Creates the receiver's map on first use; a repeated key overwrites the earlier value.
        if (!properties.containsKey(proxy)) {
            properties.put(proxy, new HashMap<Object, Object>());
        }
        ((Map) properties.get(proxy)).put(args[0], args[1]);
    }
}
