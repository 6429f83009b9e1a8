/*
 * Declares the queue and lifecycle operations a concrete sender implements, and supplies the one
 * shared step, upload. Upload serializes the events, streams them with a fixed length, reads the
 * whole reply, and keeps it only for a 2xx status. Once the body is built, the connection is
 * disconnected on every path, so each upload needs its own connection.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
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

    // Posts the events as one JSON array to the connection's URL; the server's answer when it took them (2xx), else null.
    String upload(List<JSONObject> events, HttpURLConnection connection) {
        byte[] body = new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8);
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sends Content-Length up front, so exactly body.length bytes must be written; it has
            // to be set before getOutputStream.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and up the body is on the error stream, and getInputStream would
            // throw; getErrorStream can return null when there is no body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                // Copies the reply in 8 KB chunks until read returns -1.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    answer.write(buffer, 0, n);
                }
                in.close();
            }
            // Examples: 204 gives 2 and returns the possibly empty body; 304 gives 3 and 503 gives
            // 5, so both return null.
            if (code / 100 != 2) {
                Logger.warn(TAG, "upload refused: HTTP " + code);
                return null;
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.warn(TAG, "upload failed", e);
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
