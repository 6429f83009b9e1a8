package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One named store of Settings: the owner whose state it stands for, the owner's named calls, and its version (the
 * owner's checksum). Callers that read and compare the version lock on the store itself (getLock()).
 */
class SharedStore {
    private static final String TAG = SharedStore.class.getSimpleName();

    final String name;
    private final Settings settings;
    private final AtomicLong version = new AtomicLong();
    private final Object fields = new Object();
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private Object owner;
    private ExecutionContext context;

    SharedStore(Settings settings, String name) {
        this.settings = settings;
        this.name = name;
    }

    // The owner and its named calls (added to those already known).
    void attach(Object owner, Map<String, Method> calls, ExecutionContext context) {
        synchronized (fields) {
            this.owner = owner;
            this.methods.putAll(calls);
            this.context = context;
        }
    }

    SharedStore getLock() {
        return this;
    }

    long getVersion() {
        return version.get();
    }

    // Takes the version; a changed version goes to the other processes when the service runs here.
    void setVersion(long newVersion) {
        if (version.getAndSet(newVersion) != newVersion) {
            settings.onVersionChanged(name, newVersion);
        }
    }

    // Reads the owner's checksum again as the version.
    void refresh() {
        Object current;
        synchronized (fields) {
            current = owner;
        }
        if (current instanceof StorageLock) {
            setVersion(((StorageLock) current).hashSnapshot());
        } else if (current instanceof MessageTarget) {
            setVersion(((MessageTarget) current).getChecksum());
        }
    }

    // Has the owner load its state again from where the processes share it, then refreshes; returns the version.
    long reload() {
        Object current;
        synchronized (fields) {
            current = owner;
        }
        if (current instanceof StorageLock) {
            ((StorageLock) current).start();
        } else if (current instanceof MessageTarget) {
            ((MessageTarget) current).start();
        }
        refresh();
        return getVersion();
    }

    /**
     * Runs a named call that another process ran on its owner, when this process may apply shared state;
     * returns the version (checksum) it leads to.
     */
    long applyEvent(String eventName, Object[] params) {
        Object target;
        Method method;
        ExecutionContext current;
        synchronized (fields) {
            target = owner;
            method = methods.get(eventName);
            current = context;
        }
        if (target == null || method == null) {
            Logger.debug(TAG, name + ": no call " + eventName);
        } else if (current != null && !current.isReady()) {
            Logger.debug(TAG, name + ": not ready for " + eventName);
        } else {
            Registry.invoke(target, method, params);
        }
        refresh();
        return getVersion();
    }
}
