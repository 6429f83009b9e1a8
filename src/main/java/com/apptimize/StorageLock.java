package com.apptimize;

/**
 * An owner of state that is kept in storage and shared between processes; settings are saved under its lock.
 */
interface StorageLock {
    // Hash of the current state, compared across processes.
    long hashSnapshot();

    void start();

    void resume();

    void flush();

    // Called once the state has been written to storage.
    void markPersisted();
}
