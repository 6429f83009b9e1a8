package com.apptimize;

/**
 * A callback handed to a {@link JsonListener}.
 */
interface JsonCallback {
}
