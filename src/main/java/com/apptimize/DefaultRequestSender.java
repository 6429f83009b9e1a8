package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The uploader's sender: buffers built events in the store lock, and once started uploads the stored events
 * to the server (soon after a primary request, or on flush), deleting them when the server took them; the server's
 * answer (the configuration) goes to the session.
 */
class DefaultRequestSender extends RequestSender {
    private static final String TAG = DefaultRequestSender.class.getSimpleName();
    // Default wait after a primary request (the sync interval), so that requests made together go in one batch.
    static final long UPLOAD_DELAY_MS = 1000L;

    private final EventUploader uploader;
    private final Object uploadLock = new Object();
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean suspended;
    private boolean uploadScheduled;

    DefaultRequestSender(EventUploader uploader) {
        this.uploader = uploader;
    }

    // A named event without properties.
    @Override
    void submitEvent(String eventName) {
        uploader.sendMessage(eventName, Collections.<String, Object>emptyMap());
    }

    // One event for each type.
    @Override
    void submitAll(Set<EventType> eventTypes) {
        for (EventType type : eventTypes) {
            uploader.sendEvent(type.getKey(), type, Collections.<String, Object>emptyMap());
        }
    }

    @Override
    void enqueue(Request<?, ?> request, RequestType requestType) {
        if (stopped) {
            return;
        }
        uploader.storeLock.add(request.build());
        if (requestType == RequestType.PRIMARY) {
            scheduleUpload(uploader.uploadDelayMs);
        }
    }

    @Override
    void flush() {
        if (stopped || suspended) {
            return;
        }
        uploader.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                uploadNow();
            }
        }, 0L);
    }

    @Override
    void start() {
        stopped = false;
        suspended = false;
        started = true;
        scheduleUpload(0L);
    }

    @Override
    void stop() {
        stopped = true;
        started = false;
    }

    @Override
    void suspend() {
        suspended = true;
    }

    @Override
    boolean isSuspended() {
        return suspended || stopped;
    }

    private synchronized void scheduleUpload(long delayMs) {
        if (!started || suspended || stopped || uploadScheduled) {
            return;
        }
        uploadScheduled = true;
        uploader.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (DefaultRequestSender.this) {
                    uploadScheduled = false;
                }
                uploadNow();
            }
        }, delayMs);
    }

    // Sends all stored events in one batch; they are deleted once the server took them.
    void uploadNow() {
        synchronized (uploadLock) {
            if (stopped || suspended || !uploader.shouldUpload()) {
                return;
            }
            List<JSONObject> events = uploader.loadStoredEvents();
            if (events.isEmpty()) {
                return;
            }
            HttpURLConnection connection;
            try {
                connection = uploader.requestFactory.openConnection();
            } catch (IOException e) {
                Logger.warn(TAG, "no connection to the server", e);
                return;
            }
            if (connection == null) {
                return;
            }
            String answer = upload(events, connection);
            if (answer != null) {
                List<Long> ids = new ArrayList<Long>(events.size());
                for (JSONObject event : events) {
                    if (event.has(EventsTable.ID_KEY)) {
                        ids.add(event.optLong(EventsTable.ID_KEY));
                    }
                }
                uploader.dataStore.getEventsTable().delete(ids);
                Logger.debug(TAG, "uploaded " + events.size() + " events");
                if (!answer.isEmpty()) {
                    uploader.session.applyConfig(answer);
                }
            }
        }
    }
}
