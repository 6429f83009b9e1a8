package com.apptimize;

/**
 * Gives the work that a clipboard pairing runs for the app (for instance, asking the dashboard for this device).
 */
public interface ApplicationRunnableProvider {
    /**
     * The work to run for this app key and the device hash read from the clipboard, or null when there is none.
     */
    Runnable provide(String appKey, String deviceHash);
}
