package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/** Collects an owner's named calls and builds the Registry that shares them with the other processes. */
class RegistryBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new LinkedHashMap<String, Method>();

    RegistryBuilder(Object owner) {
        this.owner = owner;
    }

    RegistryBuilder register(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    Registry build(ExecutionContext context) {
        return new Registry(owner, methods, context);
    }
}
