package com.apptimize;

/**
 * A {@link ValueResolver} that knows no values.
 */
class EmptyOptions implements ValueResolver {
    @Override
    public Object resolve(String key) {
        return null;
    }
}
