package com.apptimize;

/**
 * How the rollout is configured: whether it has started, and whether it starts all at once.
 */
public class RolloutPolicy {
    private final boolean started;
    private final boolean bigBang;

    public RolloutPolicy(boolean started, boolean bigBang) {
        this.started = started;
        this.bigBang = bigBang;
    }

    public boolean isNotStarted() {
        return !started;
    }

    public boolean isBigBang() {
        return bigBang;
    }
}
