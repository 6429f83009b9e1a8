package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the servers the SDK talks to and that can't be had here, all on 127.0.0.1:
 * the event server (POST {@code /events} keeps each batch), an image host (GET {@code /images/NAME}),
 * the dashboard's end of the command channel (one JSON object a line, both ways) and the visual
 * editor's socket (keeps the raw frames it receives, and sends frames to the SDK).
 */
public final class StubServer implements AutoCloseable {

    /** JSON arrays of events, one per upload received. */
    public final List<String> batches = new CopyOnWriteArrayList<>();
    /** JSON arrays of events, one per upload answered 500 (while {@link #failUploads}). */
    public final List<String> refused = new CopyOnWriteArrayList<>();
    /** Lines the SDK sent over the dashboard channel. */
    public final List<String> dashboardReceived = new CopyOnWriteArrayList<>();
    /** Paths of the image requests served. */
    public final List<String> imageRequests = new CopyOnWriteArrayList<>();
    /** Bytes the SDK wrote to the editor's socket. */
    public final ByteArrayOutputStream editorFrames = new ByteArrayOutputStream();
    /** When true, uploads are answered 500 and kept in {@link #refused} only. */
    public volatile boolean failUploads;
    /** Body of the answer to each upload taken (the configuration); none while null. */
    public volatile String answer;

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ServerSocket dashboard;
    private final ServerSocket editor;
    private volatile PrintWriter dashboardOut;
    private volatile Socket editorConnection;

    public StubServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/events", this::handleEvents);
        http.createContext("/images/", this::handleImage);
        http.start();
        dashboard = new ServerSocket(0, 5, loopback);
        editor = new ServerSocket(0, 5, loopback);
        startThread(this::acceptDashboard);
        startThread(this::acceptEditor);
    }

    /** Base URL of the event server and image host. */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Endpoint of the dashboard channel. */
    public String dashboardEndpoint() {
        return "tcp://127.0.0.1:" + dashboard.getLocalPort();
    }

    public int editorPort() {
        return editor.getLocalPort();
    }

    /** Serves {@code bytes} at {@code httpUrl() + "/images/" + name}. */
    public void putImage(String name, byte[] bytes) {
        images.put("/images/" + name, bytes);
    }

    /** Sends one command line to the connected SDK; false when none is connected. */
    public boolean sendCommand(String json) {
        PrintWriter out = dashboardOut;
        if (out == null) {
            return false;
        }
        out.println(json);
        return !out.checkError();
    }

    public boolean dashboardConnected() {
        return dashboardOut != null;
    }

    /** Sends one JSON message to the connected SDK as the editor does: a frame of its length, then its UTF-8 bytes. */
    public boolean sendFrame(String json) {
        Socket connection = editorConnection;
        if (connection == null) {
            return false;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        try {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean editorConnected() {
        Socket connection = editorConnection;
        return connection != null && !connection.isClosed();
    }

    /** Closes the editor's socket and its connection, so that the SDK's next write fails. */
    public void closeEditor() throws IOException {
        editor.close();
        Socket connection = editorConnection;
        if (connection != null) {
            connection.close();
        }
    }

    public byte[] editorBytes() {
        synchronized (editorFrames) {
            return editorFrames.toByteArray();
        }
    }

    private void handleEvents(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = failUploads ? 500 : 200;
        (status == 200 ? batches : refused).add(body);
        byte[] bytes = status == 200 && answer != null ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        imageRequests.add(path);
        byte[] bytes = images.get(path);
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    private void acceptDashboard() {
        while (!dashboard.isClosed()) {
            try {
                Socket socket = dashboard.accept();
                dashboardOut = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    dashboardReceived.add(line);
                }
                dashboardOut = null;
            } catch (IOException e) {
                dashboardOut = null;
            }
        }
    }

    private void acceptEditor() {
        while (!editor.isClosed()) {
            try (Socket socket = editor.accept(); InputStream in = socket.getInputStream()) {
                editorConnection = socket;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    synchronized (editorFrames) {
                        editorFrames.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // the editor went away; wait for the next connection
            }
        }
    }

    private static void startThread(Runnable body) {
        Thread thread = new Thread(body, "stub-server");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        dashboard.close();
        editor.close();
    }
}
