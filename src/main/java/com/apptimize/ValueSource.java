package com.apptimize;

/**
 * Something that yields a value.
 */
interface ValueSource<E> {
    E getValue();
}
