/*
 * Builder state for a timestamp event's start and end times. The setters return self() so that
 * subclass calls chain, and the static readers let code holding a wildcard builder read both
 * values.
 */
package com.apptimize;

/**
 * Builder of a {@link TimestampEvent}.
 */
abstract class TimestampEventBuilder<B extends TimestampEventBuilder<B>> extends Request<B, TimestampEvent> {
    /**
     * Both times stay 0 until they are set.
     */
    private long start;
    private long end;

    TimestampEventBuilder(EventKind kind) {
        super(kind);
    }

    B setStart(long start) {
        this.start = start;
        return self();
    }

    B setEnd(long end) {
        this.end = end;
        return self();
    }

    static long startOf(TimestampEventBuilder<?> builder) {
        return builder.start;
    }

    static long endOf(TimestampEventBuilder<?> builder) {
        return builder.end;
    }
}
