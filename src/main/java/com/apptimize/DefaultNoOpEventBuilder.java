/*
 * self returns this typed as DefaultNoOpEventBuilder, matching its type parameter; each build call
 * constructs a new NoOpEvent from this builder.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link NoOpEvent}.
 */
final class DefaultNoOpEventBuilder extends NoOpEventBuilder<DefaultNoOpEventBuilder> {
    DefaultNoOpEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultNoOpEventBuilder self() {
        return this;
    }

    @Override
    NoOpEvent build() {
        return new NoOpEvent(this);
    }
}
