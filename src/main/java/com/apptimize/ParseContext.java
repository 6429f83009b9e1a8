/*
 * Creates each shared service once, in the constructor or field initialisers, and returns the same
 * instances for its whole life. Several getters hand out one object under different names: six
 * return the single DiagnosticReporter and four the single ExecutionContext, so anything recorded
 * through one of those names is visible through the others.
 */
package com.apptimize;

import android.content.Context;

/**
 * The SDK's shared context, handed to every part that parses config or keeps state: options, the
 * multi-process settings store, the diagnostic reporter, the execution context, the platform and the session.
 */
class ParseContext {

    private final ApptimizeOptions options;
    private final Settings settings;
    private final DiagnosticReporter reporter = new DiagnosticReporter();
    private final ExecutionContext executionContext;
    private final Platform platform;
    private final TaskFactory taskFactory = new TaskFactory();
    private final SessionPeriod session = new SessionPeriod();

    ParseContext(Context context, ApptimizeOptions options, Settings settings) {
        // A null options argument falls back to default ApptimizeOptions. The execution context is
        // then built from this resolved object, so it uses the same options that getOptions
        // returns.
        this.options = options != null ? options : new ApptimizeOptions();
        this.settings = settings;
        this.executionContext = new ExecutionContext(this.options);
        this.platform = new Platform(context);
    }

    ApptimizeOptions getOptions() {
        return options;
    }

    // The store the SDK's processes share.
    Settings getSettings() {
        return settings;
    }

    DiagnosticReporter getReporter() {
        return reporter;
    }

    DiagnosticReporter getMetrics() {
        return reporter;
    }

    DiagnosticReporter getErrorReporter() {
        return reporter;
    }

    DiagnosticReporter getEventReporter() {
        return reporter;
    }

    DiagnosticReporter getEventTracker() {
        return reporter;
    }

    DiagnosticReporter getEventDispatcher() {
        return reporter;
    }

    ExecutionContext getExecutionContext() {
        return executionContext;
    }

    ExecutionContext getDispatcher() {
        return executionContext;
    }

    ExecutionContext getConnection() {
        return executionContext;
    }

    ExecutionContext getUploadPolicy() {
        return executionContext;
    }

    Platform getPlatform() {
        return platform;
    }

    TaskFactory getTaskFactory() {
        return taskFactory;
    }

    SessionPeriod getSession() {
        return session;
    }
}
