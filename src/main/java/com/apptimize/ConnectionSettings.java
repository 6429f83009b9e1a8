package com.apptimize;

/** How MessageConnection reaches its endpoint: the connect timeout and the pause before it connects again. */
class ConnectionSettings {
    private final int connectTimeoutMs;
    private final long reconnectDelayMs;

    ConnectionSettings(int connectTimeoutMs, long reconnectDelayMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.reconnectDelayMs = reconnectDelayMs;
    }

    int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    long getReconnectDelayMs() {
        return reconnectDelayMs;
    }
}
