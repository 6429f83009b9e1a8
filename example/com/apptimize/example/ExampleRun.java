package com.apptimize.example;

import android.content.Intent;

import com.apptimize.stubs.StubServer;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the example app under Robolectric against the stand-in servers and prints what it printed and what
 * the servers received. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        try (StubServer server = new StubServer()) {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("apptimize_server_url", server.httpUrl());
            properties.put("apptimize_dashboard_endpoint", server.dashboardEndpoint());
            properties.put("apptimize_editor_host", "127.0.0.1");
            properties.put("apptimize_editor_port", String.valueOf(server.editorPort()));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_PROPERTIES, properties);
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // The host binds ApptimizeService on the main looper; the session then leads and opens the dashboard channel.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && (server.dashboardReceived.isEmpty() || server.batches.isEmpty()); Thread.sleep(20)) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            System.out.println("[example] dashboard channel connected: " + server.dashboardConnected());
            System.out.println("[example] lines received by the stand-in's dashboard end: " + server.dashboardReceived);
            System.out.println("[example] event batches received by the stand-in server: " + server.batches);
        }
    }
}
