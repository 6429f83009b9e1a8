package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Builds the upload requests: the events URL from the server base URL of the start properties, and the auth of a request.
 */
class RequestFactory {
    private static final String TAG = RequestFactory.class.getSimpleName();

    // Start property that holds the base URL of the event server.
    static final String SERVER_URL_PROPERTY = "apptimize_server_url";
    private static final String EVENTS_PATH = "/events";
    private static final int TIMEOUT_MS = 15000;

    private final String serverUrl;
    private final String appKey;

    RequestFactory(Properties properties, String appKey) {
        String url = properties != null ? properties.getProperty(SERVER_URL_PROPERTY) : null;
        if (url != null) {
            url = url.trim();
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        this.serverUrl = url;
        this.appKey = appKey;
    }

    // The auth stamped on a request made at this time.
    String createAuth(long time) {
        return appKey + ":" + time;
    }

    // A POST connection to the events URL, or null when no server URL is set.
    HttpURLConnection openConnection() throws IOException {
        if (serverUrl == null || serverUrl.isEmpty()) {
            Logger.debug(TAG, "no server URL set, nothing uploaded");
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + EVENTS_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
