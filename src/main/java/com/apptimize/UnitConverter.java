package com.apptimize;

/**
 * Converts a property's value as the view holds it (S) to the value the editor shows (T), and back.
 */
public interface UnitConverter<S, T> {
    T wrap(S value);

    S unwrap(T wrappedValue);

    Class<S> valueClass();

    Class<T> wrapperClass();
}
