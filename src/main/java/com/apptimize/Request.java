/*
 * Holds the event kind, fixed at construction, plus settable times, session id and auth;
 * subclasses supply build, which turns these into the event.
 */
package com.apptimize;

/**
 * Self-typed builder of an uploaded event: the uploader stamps session, times and auth, {@link #build()} makes the event.
 */
abstract class Request<B extends Request<B, E>, E extends EventBase> {
    private final EventKind kind;
    /**
     * The times, session id and auth stay 0 or null until their setters are called.
     */
    private long startTime;
    private long endTime;
    private long sessionId;
    private String auth;

    Request(EventKind kind) {
        this.kind = kind;
    }

    /**
     * Each subclass returns itself here, so the setters chain and keep the subclass type B.
     */
    protected abstract B self();

    abstract E build();

    B setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    B setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    B setSessionId(long sessionId) {
        this.sessionId = sessionId;
        return self();
    }

    B setAuth(String auth) {
        this.auth = auth;
        return self();
    }

    EventKind getKind() {
        return kind;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    long getSessionId() {
        return sessionId;
    }

    String getAuth() {
        return auth;
    }
}
