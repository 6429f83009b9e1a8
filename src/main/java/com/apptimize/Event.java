package com.apptimize;

/**
 * Ids of the SDK's diagnostic events, handed to the diagnostic reporter.
 */
enum Event {
    VARIABLE_MISMATCH,
    TARGET_ENABLED,
    ATTRIBUTE_NOT_FOUND,
    DATA_ERROR,
    SETTING_WRITE_FAILED,
    JSON_EXCEPTION,
    CACHED_CONFIG,
    DEVICE_STATE,
    UNMATCHED_CERTIFICATE,
    CLASS_NOT_FOUND
}
