/*
 * self returns this as DefaultMapEventBuilder, the builder's own type parameter; each build passes
 * this builder into a new MapEvent.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link MapEvent}.
 */
final class DefaultMapEventBuilder extends MapEventBuilder<DefaultMapEventBuilder> {
    DefaultMapEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultMapEventBuilder self() {
        return this;
    }

    @Override
    MapEvent build() {
        return new MapEvent(this);
    }
}
