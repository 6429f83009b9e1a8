package com.apptimize;

/**
 * An event of a visual change to record when its screen starts or ends.
 */
final class ViewAction {
    static final String START = "start";
    static final String END = "end";

    private final String type;
    private final String event;

    ViewAction(String type, String event) {
        this.type = type;
        this.event = event;
    }

    String getType() {
        return type;
    }

    String getEvent() {
        return event;
    }
}
