package com.apptimize;

/**
 * Supplies a value for a key that a {@link PropertyMap} does not hold itself.
 */
interface ValueResolver {
    Object resolve(String key);
}
