/*
 * self returns this typed as DefaultKeyedMapEventBuilder, matching its type parameter; each build
 * call wraps this builder in a new KeyedMapEvent.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link KeyedMapEvent}.
 */
final class DefaultKeyedMapEventBuilder extends KeyedMapEventBuilder<DefaultKeyedMapEventBuilder> {
    DefaultKeyedMapEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultKeyedMapEventBuilder self() {
        return this;
    }

    @Override
    KeyedMapEvent build() {
        return new KeyedMapEvent(this);
    }
}
