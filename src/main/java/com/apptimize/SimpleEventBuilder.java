package com.apptimize;

/**
 * Builder of a {@link SimpleEvent}.
 */
abstract class SimpleEventBuilder<B extends SimpleEventBuilder<B>> extends Request<B, SimpleEvent> {
    SimpleEventBuilder(EventKind kind) {
        super(kind);
    }
}
