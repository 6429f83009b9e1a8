/*
 * self returns this typed as DefaultSimpleEventBuilder, matching its type parameter; each build
 * call constructs a new SimpleEvent from this builder.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link SimpleEvent}.
 */
final class DefaultSimpleEventBuilder extends SimpleEventBuilder<DefaultSimpleEventBuilder> {
    DefaultSimpleEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultSimpleEventBuilder self() {
        return this;
    }

    @Override
    SimpleEvent build() {
        return new SimpleEvent(this);
    }
}
