package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands what the view layer and the host-app hooks see to the session: visual-change events (each once per
 * screen), captured events and attributes. It also knows the current screen.
 */
class EventRecorder {
    private static final String TAG = EventRecorder.class.getSimpleName();

    private final SessionCore session;
    private String current;
    private final Set<Object> recorded = new HashSet<Object>();

    /** @param session the session, or null to only log */
    EventRecorder(SessionCore session) {
        this.session = session;
    }

    /** The screen the user is on; events count again on a new screen. */
    synchronized void setCurrent(String key) {
        if (key == null ? current != null : !key.equals(current)) {
            recorded.clear();
        }
        current = key;
    }

    synchronized String getCurrent() {
        return current;
    }

    /** A visual change was shown: the session hears of it once per screen. */
    void record(Object event) {
        if (event == null) {
            return;
        }
        synchronized (this) {
            if (!recorded.add(event)) {
                return;
            }
        }
        Logger.debug(TAG, String.valueOf(event));
        if (session != null) {
            session.recordParticipation(String.valueOf(event));
        }
    }

    /** A host-app event with its properties. */
    void recordEvent(String name, EventType type, Map<?, ?> properties) {
        if (session == null || name == null || type == null) {
            return;
        }
        session.trackEvent(name, type, toStringKeys(properties));
    }

    /** A host-app attribute. */
    void recordAttribute(Namespace namespace, String attribute, Object value) {
        if (session == null || attribute == null) {
            return;
        }
        if (namespace == Namespace.USER) {
            session.setAttributes(Collections.singletonMap(attribute, value));
        } else {
            session.setCustomValue(ValueScope.DEFAULT, attribute, value);
        }
    }

    /** An event of the host app that a hook intercepted: counted as a numeric event of value 1. */
    void track(String name, EventSource source, Map<String, Object> properties) {
        Logger.debug(TAG, name + " " + source + " " + properties);
        if (session == null || name == null) {
            return;
        }
        session.recordNumericEvent(name, 1);
    }

    private static HashMap<String, Object> toStringKeys(Map<?, ?> properties) {
        HashMap<String, Object> out = new HashMap<String, Object>();
        if (properties != null) {
            for (Map.Entry<?, ?> entry : properties.entrySet()) {
                out.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return out;
    }
}
