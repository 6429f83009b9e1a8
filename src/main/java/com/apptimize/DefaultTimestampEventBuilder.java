/*
 * self returns this typed as DefaultTimestampEventBuilder, matching its type parameter; each build
 * call wraps this builder in a new TimestampEvent.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link TimestampEvent}.
 */
final class DefaultTimestampEventBuilder extends TimestampEventBuilder<DefaultTimestampEventBuilder> {
    DefaultTimestampEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultTimestampEventBuilder self() {
        return this;
    }

    @Override
    TimestampEvent build() {
        return new TimestampEvent(this);
    }
}
