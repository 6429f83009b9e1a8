package com.apptimize;

/**
 * An experiment that is no longer running as a test but still sets values (an instant update or a winner).
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final long id;
    private final String name;

    ApptimizeInstantUpdateOrWinnerInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
