package com.apptimize;

/**
 * A start property has a wrong name or value.
 */
public class InvalidPropertyException extends RuntimeException {
    public InvalidPropertyException(String message) {
        super(message);
    }
}
