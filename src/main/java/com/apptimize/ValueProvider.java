package com.apptimize;

/**
 * Source of named session values that targeting rules look up.
 */
interface ValueProvider {
    boolean hasValue(String name);

    Object getValue(String name);
}
