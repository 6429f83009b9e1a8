package com.apptimize;

/**
 * Thrown when a config object is well-formed JSON but its content is not valid (unchecked).
 */
class ConfigException extends RuntimeException {

    ConfigException(String message) {
        super(message);
    }
}
