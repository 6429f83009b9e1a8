/*
 * Builds a one-line screen, starts the SDK with properties taken from the launching Intent, then
 * calls the session's test, variable, attribute, event and query methods and the static calls on
 * Apptimize, printing each result. The calls run in onCreate in a fixed order, and setup must come
 * first, because it stores the session that the static calls read through Apptimize.options().
 * Each printed line goes both into the output list, where whatever drives the activity can read it
 * back, and to standard output.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeSession;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventType;
import com.apptimize.ValueScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A short app screen that starts the SDK and calls its public API, printing what comes back.
 * The start properties (where the servers are) come in through the Intent's extras.
 */
public class ExampleActivity extends Activity {

    /**
     * Key of the Intent extra that holds a map of start properties; onCreate copies that map into
     * the Properties passed to setup.
     */
    static final String EXTRA_PROPERTIES = "properties";

    /**
     * Holds every line passed to print, in call order; nothing clears it, so it grows for as long
     * as the activity lives.
     */
    final List<String> output = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Hello");
        LinearLayout root = new LinearLayout(this);
        root.addView(text);
        setContentView(root);

        Properties properties = new Properties();
        // The extra is read as a Serializable and cast to a Map; with no extra, setup gets empty
        // properties, and an extra of another type fails this cast.
        Map<?, ?> extras = (Map<?, ?>) getIntent().getSerializableExtra(EXTRA_PROPERTIES);
        if (extras != null) {
            properties.putAll(extras);
        }
        // setup returns the existing session when one is already running, so a second onCreate
        // reuses it and these properties are ignored.
        ApptimizeSession session = Apptimize.setup(this, "example-app-key", new ApptimizeOptions(), properties);

        RuntimeException failure = session.runTest("welcome-test", new ApptimizeTest() {
            @Override
            public void baseline() {
                print("runTest ran: baseline");
            }
        });
        // runTest hands back the RuntimeException the test ended with; string concatenation prints
        // a null result as "null".
        print("runTest returned: " + failure);
        RuntimeException byName = session.runTestByName(new ApptimizeTest() {
            @Override
            public void baseline() {
                print("runTestByName ran: baseline");
            }

            // Unlike baseline, this method overrides nothing; it is an extra public method of the
            // anonymous class, and "variation1" is also passed after the test name below.
            public void variation1() {
                print("runTestByName ran: variation1");
            }
        }, "welcome-test", "variation1");
        print("runTestByName returned: " + byName);

        ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "Hi there");
        print("variable greeting = " + greeting.value());

        session.setUserAttribute("premium");
        session.setCustomValue(ValueScope.DEFAULT, "plan", "gold");
        print("custom values = " + session.getCustomValues(ValueScope.DEFAULT));

        session.setUserIdentifier("example-user");
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("screen", "main");
        session.trackEvent("opened", EventType.START_ACTIVITY, metadata);
        session.recordNumericEvent("purchase", 9.99);

        // Each static getter builds a variable from the session's options(), so it gives its
        // default (false for the boolean) when there is no such variable or the SDK is off.
        print("static calls: string = " + Apptimize.getStringValue("greeting", "Hi there")
                + ", double = " + Apptimize.getDoubleValue("price", 1.5)
                + ", boolean = " + Apptimize.getBooleanValue("dark-mode")
                + ", stored plan = " + Apptimize.getStoredValue("plan"));
        print("static runTest returned: " + Apptimize.runTest("welcome-test", new ApptimizeTest() {
            @Override
            public void baseline() {
                print("static runTest ran: baseline");
            }
        }));
        // setup has already run, so the id goes straight to the running session instead of waiting
        // in Apptimize's pending values.
        Apptimize.storeId("example-id");

        print("events = " + session.getEventsByTime().values());
        print("stored value plan = " + session.getStoredValue("plan"));
        print("test infos = " + session.getTestInfos());
        print("instant update infos = " + session.getInstantUpdateInfos());
        print("server key = " + session.getServerKey());
        print("environment = " + session.getEnvironment());
    }

    /**
     * Keeps the line in output and also writes it to standard output with an "[example]" prefix.
     */
    void print(String line) {
        output.add(line);
        System.out.println("[example] " + line);
    }
}
