package com.apptimize;

/**
 * Stage of the SDK's rollout on this device; the value is what the cache file stores,
 * the fraction is the share of devices in the stage's bucket.
 */
enum RolloutStage {
    NONE(0, 0.0d),
    UNINITIALIZED(1, 0.0d),
    INITIALIZED(2, 0.75d),
    PENDING(3, 0.0d),
    TREATMENT(4, 0.5d),
    DISABLED(5, 0.1d);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
