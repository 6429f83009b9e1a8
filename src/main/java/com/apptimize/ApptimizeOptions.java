package com.apptimize;

/**
 * Start options an app hands to the SDK.
 */
public class ApptimizeOptions {

    /**
     * Level of a log message.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private boolean developerModeDisabled = false;
    private String deviceName = null;
    private boolean enabled = true;
    private boolean cachingAllowed = true;

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public ApptimizeOptions setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    // Whether the SDK may store its state and reach the network.
    public boolean isEnabled() {
        return enabled;
    }

    public ApptimizeOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    // Whether downloaded resources may be kept in the cache.
    public boolean isCachingAllowed() {
        return cachingAllowed;
    }

    public ApptimizeOptions setCachingAllowed(boolean cachingAllowed) {
        this.cachingAllowed = cachingAllowed;
        return this;
    }
}
