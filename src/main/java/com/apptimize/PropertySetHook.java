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
    public void invoke(Method thisMethod, Object thisObject, Object[] arguments)
    {
        if (!properties.containsKey(thisObject)) {
            properties.put(thisObject, new HashMap<Object, Object>());
        }
        ((Map) properties.get(thisObject)).put(arguments[0], arguments[1]);
    }
}
