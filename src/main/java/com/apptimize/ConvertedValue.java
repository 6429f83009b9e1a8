/*
 * An immutable pair whose equality and hash cover both fields, so results with the same int but
 * different sources are not equal.
 */
package com.apptimize;

import java.util.Objects;

/**
 * An int property value together with the object it was converted from (null when none).
 */
public final class ConvertedValue {
    private final Object source;
    private final Integer intValue;

    public ConvertedValue(Object source, Integer intValue) {
        this.source = source;
        this.intValue = intValue;
    }

    public Integer getIntValue() {
        return intValue;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConvertedValue)) {
            return false;
        }
        ConvertedValue that = (ConvertedValue) other;
        // Objects.equals treats two nulls as equal, so two values with null source and null int
        // compare equal.
        return Objects.equals(source, that.source) && Objects.equals(intValue, that.intValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, intValue);
    }
}
