/*
 * self returns this typed as DefaultListEventBuilder, matching its type parameter; each build call
 * constructs a new ListEvent from this builder.
 */
package com.apptimize;

/**
 * The concrete builder of a {@link ListEvent}.
 */
final class DefaultListEventBuilder extends ListEventBuilder<DefaultListEventBuilder> {
    DefaultListEventBuilder(EventKind kind) {
        super(kind);
    }

    @Override
    protected DefaultListEventBuilder self() {
        return this;
    }

    @Override
    ListEvent build() {
        return new ListEvent(this);
    }
}
