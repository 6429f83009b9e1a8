/*
 * UnitConverter pairing Integer with ConvertedValue. wrap builds a ConvertedValue from a null
 * first argument and the integer, unwrap reads it back through getIntValue, and the two class
 * methods report both types.
 */
package com.apptimize;

/**
 * Converts between {@link Integer} and
 * {@link ConvertedValue}.
 */
public class IntegerConverter implements UnitConverter<Integer, ConvertedValue>
{
    @Override
    public ConvertedValue wrap(Integer value) {
        return new ConvertedValue(null, value);
    }

    @Override
    public Integer unwrap(ConvertedValue wrappedValue) {
        return wrappedValue.getIntValue();
    }

    @Override
    public Class<Integer> valueClass() {
        return Integer.class;
    }

    @Override
    public Class<ConvertedValue> wrapperClass() {
        return ConvertedValue.class;
    }
}
