package com.apptimize;

/**
 * Takes in the value of one image-valued property, once its type has been checked against {@link #valueType()}.
 */
interface ImageValueHandler<S> {
    Class<S> valueType();

    void apply(S value) throws ApptimizeException;
}
