package com.apptimize;

/**
 * Builder of a {@link NoOpEvent}.
 */
abstract class NoOpEventBuilder<B extends NoOpEventBuilder<B>> extends Request<B, NoOpEvent> {
    NoOpEventBuilder(EventKind kind) {
        super(kind);
    }
}
