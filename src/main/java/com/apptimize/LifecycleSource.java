package com.apptimize;

/** Something that tells its listeners when it starts and stops. */
interface LifecycleSource {
    void addListener(Lifecycle listener);
}
