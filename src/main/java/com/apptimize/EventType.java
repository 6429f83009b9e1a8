package com.apptimize;

import java.util.Locale;

/**
 * Kinds of analytics events the SDK tracks; {@link #getKey()} names a kind in an uploaded event.
 */
public enum EventType {
    APP_INITIALIZED,
    LOCALE_CHANGED,
    CALENDAR_CHANGED,
    CONNECTIVITY_CHANGED,
    START_FRAGMENT,
    STOP_FRAGMENT,
    SIGNIFICANT_TIME_CHANGED,
    TIMEZONE_CHANGED,
    APP_IN_BACKGROUND,
    APP_IN_FOREGROUND,
    START_ACTIVITY;

    private final String key = name().toLowerCase(Locale.US);

    String getKey() {
        return key;
    }
}
