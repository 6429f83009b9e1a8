package com.apptimize;

/** The session's variables as the dashboard sees them: reload has the session work them out again. */
class VariableStore {
    private final SessionCore session;

    VariableStore(SessionCore session) {
        this.session = session;
    }

    void reload() {
        session.refresh();
    }
}
