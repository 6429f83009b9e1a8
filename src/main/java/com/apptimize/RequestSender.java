package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues the uploader's requests and posts batches of stored JSON events over an {@link HttpURLConnection}.
 */
abstract class RequestSender {
    private static final String TAG = RequestSender.class.getSimpleName();

    abstract void submitEvent(String eventName);

    abstract void submitAll(Set<EventType> eventTypes);

    abstract void enqueue(Request<?, ?> request, RequestType requestType);

    abstract void flush();

    abstract void start();

    abstract void stop();

    abstract void suspend();

    abstract boolean isSuspended();

    // Posts the events as one JSON array to the connection's URL; true when the server took them (2xx).
    boolean upload(List<JSONObject> events, HttpURLConnection connection) {
        byte[] body = new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            if (code / 100 != 2) {
                Logger.warn(TAG, "upload refused: HTTP " + code);
                return false;
            }
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "upload failed", e);
            return false;
        } finally {
            connection.disconnect();
        }
    }
}
