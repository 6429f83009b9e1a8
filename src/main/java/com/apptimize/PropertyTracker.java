package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Captures the host app's own analytics calls through hooks: properties set on an analytics object are kept per
 * object and merged into each event it sends; attribute setters become session attributes.
 */
class PropertyTracker {
    /** Whether captured events are counted in {@link Stats#totalCount}. */
    static boolean countingEnabled;

    /** Properties set on each analytics object, by object. */
    final Map<Object, Map<Object, Object>> propertiesByObject =
            Collections.synchronizedMap(new WeakHashMap<Object, Map<Object, Object>>());
    final EventRecorder recorder;

    PropertyTracker(EventRecorder recorder) {
        this.recorder = recorder;
    }

    /** Calls of the method (its first argument a property map) become events of the given type. */
    void trackEvents(Method method, EventType source) {
        Constants.hookMethod(method, new MergedPropertiesHook(this, propertiesByObject, source));
    }

    /** Calls of the method (a key and a value) set a property of the receiving object. */
    void trackProperties(Method method) {
        Constants.hookMethod(method, new PropertySetHook(this, propertiesByObject));
    }

    /** Calls of the method (its first argument the value) set the attribute in the namespace. */
    void trackAttribute(Method method, Namespace namespace, String attribute) {
        Constants.hookMethod(method, new NamespaceAttributeHook(this, namespace, attribute));
    }

    /** The name of an event that the object sends: the object's class. */
    String buildKey(Object source, Map<?, ?> properties) {
        return source == null ? null : source.getClass().getName();
    }
}
