/*
 * Builder state for an int-valued event: setValue stores the int and returns self() for chaining,
 * and the static valueOf reads it back; unset, it is 0.
 */
package com.apptimize;

/**
 * Builder of an {@link IntEvent}.
 */
abstract class IntEventBuilder<B extends IntEventBuilder<B>> extends Request<B, IntEvent> {
    private int value;

    IntEventBuilder(EventKind kind) {
        super(kind);
    }

    B setValue(int value) {
        this.value = value;
        return self();
    }

    static int valueOf(IntEventBuilder<?> builder) {
        return builder.value;
    }
}
