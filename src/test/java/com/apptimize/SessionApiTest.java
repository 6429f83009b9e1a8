/*
 * Exercises the SDK session's public API under Robolectric against a StubServer. The areas covered
 * are code-block tests and their listeners, variable lookups and the kill switch, user attributes
 * and custom values, the user identifier across restarts, tracked and queued events,
 * experiment-result listeners, event-table sweeping at start, and bootstrap pairing. Each test
 * starts the SDK through SdkTestSupport.start with the instance's server, then drives the session
 * or the static Apptimize calls. It checks what the session recorded or returned. The Blocks
 * methods append to the shared calls list, so a test can assert which variant ran and on which
 * thread.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.apptimize.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {

    /**
     * Built by the constructor for each test instance and closed by closeServer, so no two tests
     * share a server.
     */
    private final StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because Blocks methods can run on the SDK's own thread, as the crash case
     * shows, while the test thread reads and clears the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public SessionApiTest() throws IOException {
        server = new StubServer();
    }

    @After
    public void closeServer() throws IOException {
        server.close();
    }

    /** A code-block test; each method notes its name and the thread it ran on. */
    public class Blocks extends ApptimizeTest {
        /**
         * The fallback that runTest uses when no usable variant exists; tests recognise it by the
         * plain "baseline" entry.
         */
        @Override
        public void baseline() {
            calls.add("baseline");
        }

        public void variantA() {
            calls.add("variantA");
        }

        /**
         * The thread name is recorded before throwing so a test can tell where the variant ran;
         * runTest returns the exception instead of letting it propagate.
         */
        public void boom() {
            calls.add("boom " + Thread.currentThread().getName());
            throw new IllegalStateException("boom");
        }

        /**
         * Although this method exists, selecting it by name ends in the baseline, as
         * aTestWithoutAUsableVariantRunsItsBaseline shows.
         */
        public void checked() throws Exception {
            calls.add("checked");
        }
    }

    /**
     * Keys each node by its full key for updateVariables; a later node with the same full key
     * replaces the earlier one.
     */
    private static Map<String, FlaggedValue> values(FlaggedValue... nodes) {
        Map<String, FlaggedValue> map = new HashMap<>();
        for (FlaggedValue node : nodes) {
            map.put(node.getFullKey(), node);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void runTestRunsTheSessionsVariantRecordsItAndTellsTheRunListeners() {
        ApptimizeSession session = SdkTestSupport.start(server);
        List<String> heard = new ArrayList<>();
        session.addExperimentRunListener((test, variant, first) -> heard.add(test + " " + variant + " " + first));
        session.addTestRunListener((test, variant) -> heard.add(test + " " + variant));
        // Both nodes pass false as the third argument, yet runTest still picks their values; a
        // variable lookup on such a value gives the default instead, as the v-off case in the
        // variables test shows.
        session.getCore().updateVariables(values(new StringNode("welcome", "variantA", false, null, null),
                new StringNode("crash", "boom", false, null, null)));

        assertNull(session.runTest("welcome", new Blocks()));
        assertNull(session.runTest("welcome", new Blocks()));
        assertEquals(asList("variantA", "variantA"), calls);
        // Per run, the experiment-run listener hears before the test-run listener; its third value
        // is true only on the first run of "welcome" and false on the second.
        assertEquals(asList("welcome variantA true", "welcome variantA", "welcome variantA false", "welcome variantA"), heard);
        // Running the test leaves its name in the core's targeting ids, mapped to true.
        assertEquals(Collections.singletonMap("welcome", true), session.getCore().getTargetingIds());

        // Through SdkThread: the variant runs on the SDK's thread and its RuntimeException comes back.
        calls.clear();
        RuntimeException error = Apptimize.runTest("crash", new Blocks());
        // The exception comes back unwrapped, with the message boom set.
        assertEquals("boom", error.getMessage());
        assertEquals(asList("boom SdkThread"), calls);
    }

    @Test
    public void aTestWithoutAUsableVariantRunsItsBaseline() {
        ApptimizeSession session = SdkTestSupport.start(server);
        List<String> heard = new ArrayList<>();
        session.addTestRunListener((test, variant) -> heard.add(test));
        Blocks test = new Blocks();

        // "no-value" has no variable, "missing" names no Blocks method, and "checked" falls back
        // too; none of these three baseline runs is reported to the test-run listener.
        assertNull(session.runTest("no-value", test));
        assertNull(session.runTestByName(test, "t", "missing"));
        assertNull(session.runTestByName(test, "t", "checked"));
        assertEquals(asList("baseline", "baseline", "baseline"), calls);
        assertTrue(heard.isEmpty());

        // A variant that throws still counts as a run: the listener hears "t" once and the thrown
        // exception is returned.
        assertEquals("boom", session.runTestByName(test, "t", "boom").getMessage());
        assertEquals(asList("t"), heard);
    }

    @Test
    public void variablesGiveTheirDefaultWithoutAValueAndTheSessionsValueWithOne() {
        ApptimizeSession session = SdkTestSupport.start(server);
        ApptimizeVar<String> title = ApptimizeVar.createString("v-title", "Hi");
        // Before any variables arrive, every lookup gives the caller's default; getBooleanValue
        // without a default gives false.
        assertEquals("Hi", title.value());
        assertEquals("Hi", Apptimize.getStringValue("v-title", "Hi"));
        assertEquals(1.5, Apptimize.getDoubleValue("v-price", 1.5), 0);
        assertFalse(Apptimize.getBooleanValue("v-on"));

        session.getCore().updateVariables(values(new StringNode("v-title", "Hello", true, null, null),
                new NumberNode("v-price", 2, true, null, null), new BooleanNode("v-on", true, true, null, null),
                new StringNode("v-test", "variantA", true, null, null), new StringNode("v-off", "Hello", false, null, null)));
        // The var created before the update now reads the new value, so value() looks the value up
        // at each call rather than at creation.
        assertEquals("Hello", title.value());
        assertEquals("a value that is not enabled gives the default", "Hi", Apptimize.getStringValue("v-off", "Hi"));
        assertEquals("Hello", Apptimize.getStringValue("v-title", "Hi"));
        assertEquals(2.0, Apptimize.getDoubleValue("v-price", 1.5), 0);
        assertTrue(Apptimize.getBooleanValue("v-on"));
        assertEquals(2.0, session.getVariable(ApptimizeVar.createDouble("v-price", 1.5)), 0);
        // Stored here so the kill-switch section can show that stored values are hidden as well.
        session.setCustomValue(ValueScope.DEFAULT, "plan", "gold");

        // The kill switch: each static call gives its default, and a test its baseline.
        Apptimize.guard.setEnabled(true);
        assertEquals("Hi", Apptimize.getStringValue("v-title", "Hi"));
        assertEquals(1.5, Apptimize.getDoubleValue("v-price", 1.5), 0);
        assertFalse(Apptimize.getBooleanValue("v-on"));
        assertNull(Apptimize.getStoredValue("plan"));
        // v-test holds variantA, yet with the guard on only the baseline runs.
        assertNull(Apptimize.runTest("v-test", new Blocks()));
        assertEquals(asList("baseline"), calls);
    }

    @Test
    public void aVariableBoundToAnotherKeyGivesTheDefaultAndIsRecorded() throws Exception {
        ApptimizeSession session = SdkTestSupport.start(server);
        // The DiagnosticReporter is reached through the session's private mConfigMgr field, which
        // must hold a ParseContext for the cast to succeed.
        DiagnosticReporter metrics = ((ParseContext) field(session, "mConfigMgr")).getMetrics();
        // (a value of another kind can't be told apart: every type name is "")
        session.getCore().updateVariables(values(new StringNode("w-keyed", "Hello", false, null, null)));

        // The fourth argument binds the var to another key, so the lookup gives the default "Hi"
        // and counts exactly one VARIABLE_MISMATCH.
        ApptimizeVar<String> keyed = new ApptimizeVar<>("w-keyed", ApptimizeVar.STRING_TYPE, "Hi", "other");
        assertEquals("Hi", session.getVariable(keyed));
        assertEquals(1, metrics.count(Event.VARIABLE_MISMATCH));
    }

    @Test
    public void attributesAndCustomValuesAreKeptAndReadOnTheSdkThread() {
        ApptimizeSession session = SdkTestSupport.start(server);
        session.setUserAttribute("premium");
        session.setNumericAttribute("age", 30);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("city", "Oslo");
        attributes.put("premium", null);
        session.setAttributes(attributes);
        // The int 30 comes back as 30.0, and "premium", set by setUserAttribute, is gone because
        // the map carried a null for it.
        assertEquals(Map.of("age", 30.0, "city", "Oslo"), session.getCore().getUserAttributes());

        session.setCustomValue(ValueScope.DEFAULT, "plan", "gold");
        // setCustomValues adds to the scope rather than replacing it, since "plan" still reads as
        // gold below.
        session.setCustomValues(ValueScope.DEFAULT, Map.of("seats", 3));
        assertEquals("gold", session.getStoredValue("plan"));
        assertEquals(3, session.getStoredValueFor(ValueScope.DEFAULT, "seats"));
        assertEquals("gold", Apptimize.getStoredValue("plan"));

        // A null value removes the key from the scope instead of storing null.
        session.setCustomValue(ValueScope.DEFAULT, "plan", null);
        assertEquals(Map.of("seats", 3), session.getCustomValues(ValueScope.DEFAULT));
        session.clearCustomValues(ValueScope.DEFAULT);
        assertEquals(Map.of(), session.getCustomValues(ValueScope.DEFAULT));
        // After clearCustomValues, the static read also gives null.
        assertNull(Apptimize.getStoredValue("seats"));
    }

    @Test
    public void theUserIdentifierIsKeptWhenTheSdkIsStartedAgain() {
        // The first start records user-1 as the customer user id, which must survive the reset and
        // a fresh setup.
        SdkTestSupport.start(server).setUserIdentifier("user-1");
        // an id stored before the start waits for it
        SdkTestSupport.reset();
        Apptimize.storeId("user-0");
        SdkThread.dispatch(() -> { });
        ApptimizeSession session = Apptimize.setup(app, SdkTestSupport.APP_KEY, null, null);
        // The stored id and the customer user id are separate: the one stored before setup waits
        // for it, while the identifier from the first start is kept.
        assertEquals("user-0", session.getStoredValue(ApptimizeSession.idKey));
        assertEquals("user-1", session.getCore().getCustomerUserId());

        Apptimize.storeId("user-2");
        SdkThread.dispatch(() -> { });
        assertEquals("user-2", Apptimize.getStoredValue(ApptimizeSession.idKey));

        // Passing null clears the customer user id.
        session.setUserIdentifier(null);
        assertNull(session.getCore().getCustomerUserId());
    }

    @Test
    public void trackedAndNumericEventsReachTheSessionsLogAndTheEventQueue() throws Exception {
        server.failUploads = true; // the queue keeps what it couldn't upload
        ApptimizeSession session = SdkTestSupport.start(server);
        // Events the start itself may have queued are counted first, so the final check only adds
        // the two events tracked here.
        EventUploader uploader = field(session.getCore(), "eventUploader");
        int queued = uploader.countStoredEvents();
        session.trackEvent("opened", EventType.START_ACTIVITY, Map.of("screen", "main"));
        session.recordNumericEvent("purchase", 9.99);

        // getEventsByTime orders events by time, so index 0 is the tracked event and index 1 the
        // numeric one.
        List<Map<String, Object>> events = new ArrayList<>(session.getEventsByTime().values());
        assertEquals("opened", events.get(0).get("name"));
        assertEquals(Map.of("screen", "main"), events.get(0).get("properties"));
        // A numeric event's map holds just its name and value.
        assertEquals(Map.of("name", "purchase", "value", 9.99), events.get(1));
        assertEquals(queued + 2, uploader.countStoredEvents());
    }

    @Test
    public void listenersHearTheResultsUntilRemovedAndTheInfosAnswerFromThem() {
        Properties properties = new Properties();
        // the environment's property name is "", as are the poll and sync intervals': the value must read as a number
        properties.setProperty("", "86400000");
        // Starts with default options and the given properties, whose single value getEnvironment
        // later returns unchanged.
        ApptimizeSession session = SdkTestSupport.start(server, new ApptimizeOptions(), properties);
        List<String> heard = new ArrayList<>();
        Apptimize.OnExperimentsProcessedListener processed = () -> heard.add("processed");
        session.addExperimentsProcessedListener(processed);
        session.addEnrollmentListener((info, enrolled) -> heard.add(info.getTestName() + " " + enrolled));

        // Experiment a sits both in the snapshot's map, under id 1, and in its list; b is only in
        // the list.
        ExperimentRecord a = new ExperimentRecord(new BaseExperiment(1, "a"));
        ExperimentRecord b = new ExperimentRecord(new BaseExperiment(2, "b"));
        session.getCore().onResult(new ExperimentSnapshot(Map.of(1L, a), List.of(a, b), 1));
        // Experiments in the map show as test infos, and those only in the list show as
        // instant-update infos.
        assertEquals(Set.of("a"), session.getTestInfos().keySet());
        assertEquals(Set.of("b"), session.getInstantUpdateInfos().keySet());

        session.removeExperimentsProcessedListener(processed);
        // Because the map is now empty, a moves to the instant-update infos and its enrollment
        // ends.
        session.getCore().onResult(new ExperimentSnapshot(Map.of(), List.of(a, b), 2));
        // "processed" appears once because its listener was removed before the second result; the
        // enrollment listener hears a enroll and then un-enroll.
        assertEquals(asList("a true", "processed", "a false"), heard);
        assertEquals(Set.of("a", "b"), session.getInstantUpdateInfos().keySet());
        assertEquals(SdkTestSupport.APP_KEY, session.getServerKey());
        assertEquals("86400000", session.getEnvironment());
    }

    @Test
    public void initializeSweepsBothEventTablesAndKeepsTheDeviceId() {
        server.failUploads = true; // no upload empties the tables before they are counted
        String[] names = {"apptimize_primary", "apptimize_secondary"};
        for (String name : names) {
            // Each table gets MAX_EVENTS + 2 rows in one transaction; after start, each must hold
            // exactly MAX_EVENTS.
            SQLiteDatabase db = new DatabaseHolder(app, name).open();
            db.beginTransaction();
            for (int i = 0; i < EventsTable.MAX_EVENTS + 2; i++) {
                EventsTable.insert(db, new JSONObject());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        SdkTestSupport.start(server);
        for (String name : names) {
            assertEquals(EventsTable.MAX_EVENTS, EventsTable.count(new DatabaseHolder(app, name).open()));
        }
        String deviceId = DeviceIds.getDeviceId();
        SdkTestSupport.start(server);
        // A second start gives the same device id, so the id is kept rather than made anew.
        assertEquals(deviceId, DeviceIds.getDeviceId());
    }

    @Test
    public void bootstrapIsOffWhenTurnedOffAndPairsOnlyOnAMatchingToken() {
        ApptimizeSession session = SdkTestSupport.start(server);
        ParseContext context = new ParseContext(app, session.getOptions(), Settings.getInstance());
        AtomicInteger paired = new AtomicInteger();
        // The provider's runnable increments paired, so paired counts the pairings that actually
        // ran.
        ApplicationRunnableProvider provider = (key, hash) -> paired::incrementAndGet;
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "0123456789ab-rest"));

        // Clipboard text that the data token doesn't end with: no pairing.
        SdkBootstrap bootstrap = new SdkBootstrap(app, context, "k", "token-ba9876543210", provider, session.getOptions(), new Properties());
        assertFalse(bootstrap.isInitialized());
        assertFalse(bootstrap.finishInit());
        assertEquals(0, paired.get());

        Properties off = new Properties();
        off.setProperty("", "true");
        // With the off property set to true, the bootstrap counts as initialized at construction,
        // even with a null token.
        assertTrue(new SdkBootstrap(app, context, "k", null, provider, session.getOptions(), off).isInitialized());
        SdkBootstrap.resetState(app);
        assertTrue(KeyValueStore.getInstance().getBoolean(app, "", false));
    }
}
