package com.apptimize;

import java.util.UUID;

/**
 * The running SDK session: its id and the time span it covers so far.
 */
class SessionPeriod {

    private final long id;
    private final long startTime;

    SessionPeriod() {
        this.id = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
        this.startTime = System.currentTimeMillis();
    }

    long getId() {
        return id;
    }

    long getStartTime() {
        return startTime;
    }

    // The session runs until now.
    long getEndTime() {
        return System.currentTimeMillis();
    }
}
