package com.apptimize;

/**
 * Told about each object that a watched host-app method hands out.
 */
interface ProxyCallbackHost {
    void onCallback(Object target);
}
