package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the SDK's diagnostic events (mismatches, data errors, missing classes, ...): logs each and counts them by kind.
 */
class DiagnosticReporter {

    private static final String TAG = DiagnosticReporter.class.getSimpleName();

    private final Map<Event, Integer> counts = new HashMap<Event, Integer>();

    // Records an event without details.
    void record(Event event) {
        report(event, null);
    }

    void report(Event event) {
        report(event, null);
    }

    // Records an event with its details: an exception, a map of values or another payload.
    void report(Event event, Object payload) {
        synchronized (counts) {
            Integer count = counts.get(event);
            counts.put(event, count == null ? 1 : count + 1);
        }
        if (payload instanceof Throwable) {
            Logger.warn(TAG, String.valueOf(event), (Throwable) payload);
        } else if (payload != null) {
            Logger.debug(TAG, event + " " + payload);
        } else {
            Logger.debug(TAG, String.valueOf(event));
        }
    }

    void reportEvent(Event event, Map<String, Object> params) {
        report(event, params);
    }

    void reportBareEvent(Event event) {
        report(event, null);
    }

    void reportException(Event event, Exception exception) {
        report(event, exception);
    }

    void track(Event event, Object payload) {
        report(event, payload);
    }

    void dispatch(Event event) {
        report(event, null);
    }

    // How many times this kind of event was reported.
    int count(Event event) {
        synchronized (counts) {
            Integer count = counts.get(event);
            return count == null ? 0 : count;
        }
    }
}
