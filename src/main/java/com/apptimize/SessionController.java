package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's lifecycle in this process: active while the service lets this process lead, stopping while it hands
 * the lead back, idle otherwise. The service's answers reach it through StateCallback; its listeners follow it.
 */
class SessionController implements LifecycleSource {
    LifecycleState state = LifecycleState.IDLE;
    final SessionScheduler scheduler;
    private final MessengerBase client;
    private final List<Lifecycle> listeners = new CopyOnWriteArrayList<Lifecycle>();

    SessionController(MessengerBase client) {
        this.client = client;
        this.scheduler = new SessionScheduler(this);
        client.setListener(new StateCallback(this));
    }

    // Asks the service to let this process lead the session.
    void start() {
        client.requestLead();
    }

    @Override
    public void addListener(Lifecycle listener) {
        listeners.add(listener);
    }

    // Run by the scheduler once the service let this process lead.
    synchronized void activate() {
        if (state == LifecycleState.ACTIVE) {
            return;
        }
        state = LifecycleState.ACTIVE;
        for (Lifecycle listener : listeners) {
            listener.onStart();
        }
    }

    // The service paused an active session (called holding this): the listeners stop and the lead goes back.
    void handleStopping() {
        scheduler.cancel();
        for (Lifecycle listener : listeners) {
            listener.onStop();
        }
        client.releaseLead();
        state = LifecycleState.IDLE;
    }

    // The service paused an idle session (called holding this): an activation still pending is dropped.
    void handleIdle() {
        scheduler.cancel();
    }
}
