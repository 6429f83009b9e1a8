package com.apptimize;

import java.util.Date;

/**
 * A config file as read: its contents and when it was written.
 */
class ConfigSnapshot {
    private final String contents;
    private final Date timestamp;

    ConfigSnapshot(String contents, Date timestamp) {
        this.contents = contents;
        this.timestamp = timestamp;
    }

    String getContents() {
        return contents;
    }

    Date getTimestamp() {
        return timestamp;
    }
}
