package com.apptimize;

/**
 * Counter of captured host-app events (see {@link PropertyTracker#countingEnabled}).
 */
final class Stats {
    static int totalCount;

    private Stats() {
    }
}
