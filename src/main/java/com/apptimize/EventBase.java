package com.apptimize;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the uploaded events: the session and time stamps of its request, its key, then the fields of its kind.
 */
abstract class EventBase {
    static boolean flag;
    static boolean flowFlag;

    private static final String KIND_KEY = "kind";
    private static final String SESSION_KEY = "session_id";
    private static final String START_KEY = "start_time";
    private static final String END_KEY = "end_time";
    private static final String AUTH_KEY = "auth";

    private final EventKind kind;
    private final long sessionId;
    private final long startTime;
    private final long endTime;
    private final String auth;

    protected EventBase(Request<?, ?> builder) {
        this.kind = builder.getKind();
        this.sessionId = builder.getSessionId();
        this.startTime = builder.getStartTime();
        this.endTime = builder.getEndTime();
        this.auth = builder.getAuth();
    }

    EventKind getKind() {
        return kind;
    }

    // Writes the fields of this kind of event.
    protected abstract void writeTo(JSONObject out) throws JSONException;

    // Writes what identifies the event; by default its kind.
    protected void writeKey(JSONObject out) throws JSONException {
        if (kind != null) {
            out.put(KIND_KEY, kind.name().toLowerCase(Locale.US));
        }
    }

    // The event as it is stored and uploaded.
    JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put(SESSION_KEY, sessionId);
        out.put(START_KEY, startTime);
        out.put(END_KEY, endTime);
        if (auth != null) {
            out.put(AUTH_KEY, auth);
        }
        writeKey(out);
        writeTo(out);
        return out;
    }
}
