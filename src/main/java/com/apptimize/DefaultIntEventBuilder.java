/*
 * self returns this as DefaultIntEventBuilder, the builder's own type parameter; each build passes
 * this builder into a new IntEvent.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link IntEvent}.
 */
final class DefaultIntEventBuilder extends IntEventBuilder<DefaultIntEventBuilder> {
    DefaultIntEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultIntEventBuilder self() {
        return this;
    }

    @Override
    IntEvent build() {
        return new IntEvent(this);
    }
}
