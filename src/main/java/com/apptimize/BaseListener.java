package com.apptimize;

/**
 * A unit of work on the SDK database: {@link #commit()} keeps what was done, {@link #close()} ends it.
 */
interface BaseListener {
    void commit();

    void close();
}
