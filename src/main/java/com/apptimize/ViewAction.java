package com.apptimize;

/**
 * An event of a visual change to record when its screen starts or ends.
 */
final class ViewAction {
    // the action types ViewBinding selects its start and end events by
    static final String START = ViewBinding.STRINGS[2];
    static final String END = ViewBinding.STRINGS[26];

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
