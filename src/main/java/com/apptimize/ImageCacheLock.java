package com.apptimize;

/**
 * ImageLoader's side of the cross-process calls: its checksum (always 0, it keeps no shared state) and its lock hooks.
 */
interface ImageCacheLock {
    long getLockTimeout();

    void lock();

    void unlock();

    void clear();
}
