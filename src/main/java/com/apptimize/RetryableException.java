package com.apptimize;

/**
 * A step that failed for now and may work when tried again a little later.
 */
class RetryableException extends Exception {
    RetryableException(Throwable cause) {
        super(cause);
    }
}
