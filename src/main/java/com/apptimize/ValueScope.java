package com.apptimize;

/**
 * Scope of a session's custom values.
 */
public enum ValueScope {
    DEFAULT
}
