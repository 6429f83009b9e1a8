package com.apptimize;

/** Log tag of the device description (DeviceFlags). */
final class DeviceMetrics {
    static final String TAG = DeviceMetrics.class.getSimpleName();

    private DeviceMetrics() {
    }
}
