/*
 * Keeps a line-based JSON socket link to the endpoint's host and port. open starts one daemon
 * worker that connects, reads lines until the link ends, sleeps the reconnect delay, and repeats
 * while open. Each line read is parsed as a JSONObject for the callback's onMessage, and send
 * writes one object per line under writeLock. The socket and writer are shared by the worker and
 * callers under the instance lock, and drop clears them only for the socket it was given, so
 * onClose fires once per link; close clears the flag and worker, drops the link and interrupts the
 * worker.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard channel: a two-way link to the endpoint (host and port of its URL) carrying one JSON object a line,
 * connected again after each loss while it is open.
 */
class MessageConnection {
    private static final String TAG = MessageConnection.class.getSimpleName();

    private final String endpoint;
    private final ConnectionSettings settings;
    private final ConnectionCallback callback;
    private final ParseContext config;
    /**
     * Keeps whole messages from concurrent send calls from interleaving; being apart from the
     * instance lock, a slow write does not block isConnected or drop.
     */
    private final Object writeLock = new Object();

    private boolean open;
    /**
     * A worker whose identity no longer matches stops looping, so one left behind by close
     * followed by open does not keep reconnecting.
     */
    private Thread worker;
    private Socket socket;
    private Writer writer;

    MessageConnection(String endpoint, ConnectionSettings settings, ConnectionCallback callback, ParseContext config) {
        this.endpoint = endpoint;
        this.settings = settings;
        this.callback = callback;
        this.config = config;
    }

    // Starts connecting; does nothing when already open.
    synchronized void open() {
        if (open) {
            return;
        }
        open = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, TAG);
        // A daemon thread does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    // Ends the link and stops connecting again.
    void close() {
        Thread stopped;
        synchronized (this) {
            open = false;
            stopped = worker;
            worker = null;
        }
        // Drop and interrupt run outside the lock: closing the socket ends a blocked read, and the
        // interrupt wakes the worker from its reconnect sleep.
        drop();
        if (stopped != null) {
            stopped.interrupt();
        }
    }

    // Ends the current link; an open connection connects again.
    void reset() {
        drop();
    }

    synchronized boolean isConnected() {
        return socket != null;
    }

    String getServerUrl() {
        return endpoint;
    }

    // Writes the message as one line; without a link it is dropped.
    void send(JSONObject message) {
        Writer out;
        synchronized (this) {
            // The writer is taken under the lock but used outside it; a write on a link dropped in
            // the meantime fails with IOException below.
            out = writer;
        }
        if (out == null) {
            Logger.debug(TAG, "not connected, message dropped");
            return;
        }
        try {
            synchronized (writeLock) {
                out.write(message.toString());
                out.write('\n');
                out.flush();
            }
        } catch (IOException exception) {
            Logger.warn(TAG, "send failed", exception);
            // A failed write ends the link, so the worker's read ends and it reconnects after the
            // delay.
            drop();
        }
    }

    private synchronized boolean isOpen(Thread thread) {
        return open && worker == thread;
    }

    // The worker: connects, reads commands until the link ends, waits, and connects again while open.
    private void work() {
        Thread self = Thread.currentThread();
        URI uri;
        try {
            // A null endpoint parses as an empty URI, which has no host, so the worker ends below
            // instead of throwing.
            uri = URI.create(endpoint == null ? "" : endpoint);
        } catch (IllegalArgumentException exception) {
            Logger.warn(TAG, "bad endpoint: " + endpoint, exception);
            return;
        }
        // getPort is -1 when the URL names no port. Either failure ends the worker without
        // retrying while open stays true, so later open calls do nothing until close.
        if (uri.getHost() == null || uri.getPort() < 0) {
            Logger.warn(TAG, "no host and port in endpoint: " + endpoint);
            return;
        }
        while (isOpen(self)) {
            Socket connected = connect(uri);
            if (connected != null) {
                read(connected);
            }
            // Checked again after each link so a closed connection does not wait out the reconnect
            // delay.
            if (!isOpen(self)) {
                break;
            }
            try {
                Thread.sleep(settings.getReconnectDelayMs());
            } catch (InterruptedException exception) {
                break;
            }
        }
    }

    private Socket connect(URI uri) {
        Socket connected = new Socket();
        try {
            // Waits at most the connect timeout; a timeout is an IOException handled below.
            connected.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), settings.getConnectTimeoutMs());
            Writer out = new BufferedWriter(new OutputStreamWriter(connected.getOutputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                // Rechecks open under the lock: if close ran during the connect, the new socket is
                // closed rather than published, so close cannot miss it.
                if (!open) {
                    connected.close();
                    return null;
                }
                socket = connected;
                writer = out;
            }
        } catch (IOException exception) {
            Logger.debug(TAG, "connect to " + endpoint + " failed: " + exception);
            closeQuietly(connected);
            return null;
        }
        if (config != null) {
            config.getConnection().setConnected(true);
        }
        // Runs after socket and writer are set, so a send from onOpen can already write.
        callback.onOpen();
        return connected;
    }

    private void read(Socket connected) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connected.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Bad lines and failing commands are logged and skipped, so one bad message does
                // not end the link.
                try {
                    callback.onMessage(new JSONObject(line));
                } catch (JSONException exception) {
                    Logger.warn(TAG, "not a JSON object: " + line, exception);
                } catch (RuntimeException exception) {
                    Logger.warn(TAG, "command failed: " + line, exception);
                }
            }
        } catch (IOException exception) {
            // readLine returns null at end of stream and throws once drop closes the socket;
            // either way the link is dropped below.
            Logger.debug(TAG, "link lost: " + exception);
        }
        // Runs however the loop ended; if close, reset or send already dropped this socket, it is
        // only closed again, without a second onClose.
        drop(connected);
    }

    // Ends the current link, if any.
    private void drop() {
        Socket current;
        synchronized (this) {
            current = socket;
        }
        if (current != null) {
            drop(current);
        }
    }

    private void drop(Socket connected) {
        synchronized (this) {
            // No longer the current socket (already dropped or replaced): it is only closed, with
            // no state change and no onClose.
            if (socket != connected) {
                closeQuietly(connected);
                return;
            }
            socket = null;
            writer = null;
        }
        // Closing and the callbacks run outside the lock.
        closeQuietly(connected);
        if (config != null) {
            config.getConnection().setConnected(false);
        }
        callback.onClose();
    }

    private static void closeQuietly(Socket connected) {
        try {
            connected.close();
        } catch (IOException exception) {
            Logger.debug(TAG, "close failed: " + exception);
        }
    }
}
