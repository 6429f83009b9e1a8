package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Public entry of the SDK: holds the running session, its kill switch and the listener types an app implements.
 */
public class Apptimize {

    static final String logTag = Apptimize.class.getSimpleName();

    // The running session; null until the SDK has been started.
    static volatile ApptimizeSession core;

    // Kill switch and log gate of this process; null until the SDK has been started.
    static volatile SdkStateCache guard;

    // Receives value updates once the session runs; before that they wait in pendingValues.
    static volatile SessionCore deferredWriter;

    // Values set before the session was started, keyed like the session's stored values.
    static final Map<String, String> pendingValues = Collections.synchronizedMap(new HashMap<String, String>());

    // Control-flow flags (never set).
    static boolean flowFlag;
    static boolean x;
    static boolean flag;
    static boolean writeThrough;

    // Logs why the SDK turns itself off in this process.
    static void b(String message) {
        Logger.warn(logTag, message);
    }

    // The device was put on the remote list: fetch the configuration again.
    static void e() {
        ApptimizeSession session = core;
        if (session != null && session.getCore() != null) {
            session.getCore().refresh();
        }
    }

    /**
     * Told each time the app takes part in an experiment's variable or code block.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /**
     * Told each time a code-block test runs one of its variants.
     */
    public interface OnTestRunListener {
        void onTestRun(String testName, String variantName);
    }

    /**
     * Told when the device enters or leaves an experiment.
     */
    public interface OnTestEnrollmentChangedListener {
        void onEnrollmentChanged(ApptimizeTestInfo testInfo, boolean enrolled);
    }

    /**
     * Told each time the experiments have been processed for this device.
     */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
