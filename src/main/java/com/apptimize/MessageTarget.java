package com.apptimize;

/**
 * An owner whose state is kept in step with other processes; the checksum identifies that state.
 */
interface MessageTarget {
    long getChecksum();

    void start();

    void stop();

    void reset();
}
