package com.apptimize;

/**
 * A visual change that reached its view: its event is the change's key.
 */
final class DiffEvent {
    private final String event;

    DiffEvent(String event) {
        this.event = event;
    }

    String getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return event;
    }
}
