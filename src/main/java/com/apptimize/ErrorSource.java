package com.apptimize;

import java.util.concurrent.atomic.AtomicLong;

/** Names the owner of a TaggedLogger in the log lines of its failed calls, by a number unique in the process. */
class ErrorSource {
    private static final AtomicLong next = new AtomicLong();
    private final long id = next.incrementAndGet();

    long getId() {
        return id;
    }
}
