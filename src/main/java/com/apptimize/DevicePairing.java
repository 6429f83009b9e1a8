package com.apptimize;

/** The dashboard's pairing with this device. */
final class DevicePairing {
    private static final String TAG = DevicePairing.class.getSimpleName();

    private DevicePairing() {
    }

    // The dashboard said it has paired with this device.
    static void onPaired() {
        Logger.info(TAG, "paired with the dashboard");
    }
}
