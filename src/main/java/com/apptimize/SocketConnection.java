/*
 * Connects to the editor on a daemon reader thread, which then loops over frames made of a 4-byte
 * big-endian length and that many UTF-8 bytes of JSON, and hands each frame to the listener.
 * Writes are queued on a separate single-thread executor, so send never blocks its caller and
 * write tasks run in the order they were queued. The socket field is the shared state: close
 * clears it, which ends the read loop, and the reader's finally also calls close. A connection
 * that opened therefore gets one onClose.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual editor's TCP socket (JSON in length-prefixed frames) to the address in settings {@link #HOST_SETTING}/{@link #PORT_SETTING}.
 */
class SocketConnection {
    static final String TAG = SocketConnection.class.getSimpleName();
    static final String HOST_SETTING = "apptimize_editor_host";
    static final String PORT_SETTING = "apptimize_editor_port";
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /** Hears the socket's events, on the socket's reading thread. */
    interface Listener {
        void onOpen();

        void onMessage(JSONObject message);

        void onClose();
    }

    interface ErrorHandler {
        void onError(Exception e);
    }

    /**
     * Held while socket is set or cleared, so only one caller of close takes a given socket as its
     * own to close.
     */
    final Object writeLock = new Object();
    /**
     * Volatile, so isOpen on any thread sees the latest socket without taking the lock.
     */
    volatile Socket socket;
    /**
     * Any failure is logged and then closes the connection.
     */
    final ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public void onError(Exception e) {
            Logger.warning(TAG, "editor socket failed", e);
            close();
        }
    };
    private final String host;
    private final int port;
    private final Listener listener;
    /**
     * The single thread keeps writes in order, and as a daemon it never holds the process open
     * while writes are pending.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Non-null from open until close, which stops a second reader from starting; it is guarded by
     * this object's monitor.
     */
    private Thread reader;

    SocketConnection(Properties settings, Listener listener) {
        this.host = settings.getProperty(HOST_SETTING);
        this.port = parsePort(settings.getProperty(PORT_SETTING));
        this.listener = listener;
    }

    /**
     * Text that is missing, blank or not numeric becomes -1: " 8080 " gives 8080 after the trim,
     * and "abc" gives -1. open treats any port of zero or below as no address.
     */
    private static int parsePort(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Connects in the background; does nothing without an editor address in the settings, or when already open. */
    synchronized void open() {
        if (host == null || port <= 0) {
            Logger.debug(TAG, "no editor address in the settings");
            return;
        }
        // A reader already set means a connection is being made or is running.
        if (reader != null) {
            return;
        }
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    boolean isOpen() {
        Socket current = socket;
        return current != null && !current.isClosed();
    }

    void send(JSONObject message) {
        // For example, a 10-byte body gives a 14-byte frame whose first four bytes hold 10,
        // big-endian.
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
        writer.execute(new FrameWriteTask(this, frame));
    }

    void close() {
        Socket closing;
        synchronized (writeLock) {
            closing = socket;
            socket = null;
        }
        // Clearing reader lets a later open start a new connection.
        synchronized (this) {
            reader = null;
        }
        // A socket that is already null means another close got there first or the connect never
        // finished, so no onClose is sent.
        if (closing == null) {
            return;
        }
        try {
            // Closing the socket makes a readInt blocked on the reader thread fail, and that ends
            // the read loop.
            closing.close();
        } catch (IOException e) {
            Logger.debug(TAG, "close: " + e);
        }
        listener.onClose();
    }

    private void read() {
        boolean connected = false;
        try {
            Socket opened = new Socket();
            // Waits at most ten seconds for the connection; a failure goes to the catch with
            // connected still false.
            opened.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            synchronized (writeLock) {
                socket = opened;
            }
            connected = true;
            listener.onOpen();
            DataInputStream in = new DataInputStream(opened.getInputStream());
            // Stops once close has cleared socket; a read already blocked is ended by the socket
            // closing instead.
            while (isOpen()) {
                int length = in.readInt();
                // A negative length can't size an array, so it ends the connection as an error. A
                // zero length gives an empty body, which JSONObject rejects, so that frame is
                // logged and skipped.
                if (length < 0) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] body = new byte[length];
                in.readFully(body);
                // A malformed message is only logged, and the connection stays up.
                try {
                    listener.onMessage(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    Logger.warning(TAG, "bad editor message", e);
                }
            }
        } catch (IOException | RuntimeException e) {
            // An error before connecting, or while the socket is still open, goes to errorHandler.
            // Once close has cleared the socket, the exception is the expected result of closing
            // and is only logged.
            if (!connected || isOpen()) {
                errorHandler.onError(e);
            } else {
                Logger.debug(TAG, "editor socket closed: " + e);
            }
        } finally {
            // Runs on every exit. When errorHandler has already closed the connection, socket is
            // null and this returns at once.
            close();
        }
    }
}
