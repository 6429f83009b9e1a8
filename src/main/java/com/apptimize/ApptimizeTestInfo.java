package com.apptimize;

/**
 * What the app may know about one experiment the device is enrolled in.
 */
public class ApptimizeTestInfo {
    private final long testId;
    private final String testName;

    ApptimizeTestInfo(long testId, String testName) {
        this.testId = testId;
        this.testName = testName;
    }

    public long getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }

    @Override
    public String toString() {
        return testName + " (" + testId + ")";
    }
}
