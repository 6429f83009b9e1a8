/*
 * Robolectric tests of the event path, from tracking through a session to storage, upload in
 * batches to the StubServer, and deletion once sent. They cover the uploader's suspend, start,
 * stop and flush; the dashboard channel's connection, commands and outgoing messages; and start
 * properties that set the poll interval. They also check the JSON shape of each event class, the
 * storage layer's writers, readers and sweep, and the HTTP status line parser. Most tests start a
 * session, reach private members such as the event uploader by reflection, and poll with await,
 * which also advances the main looper so delayed main-thread posts run.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.apptimize.stubs.StubServer;

/**
 * Events: the event model, local storage, upload to the stand-in's event server, the dashboard channel.
 * The string tables are empty, so every event field and message field is written under the key "": only the last
 * one written stays, and every dashboard command has the type "".
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Set by start() and read by tearDown, which skips the stops when a test never started a
     * session.
     */
    private StubServer server;
    private ApptimizeSession session;

    /** The start; the host binds ApptimizeService from the manifest, so the SessionController can lead and the channel opens. */
    private ApptimizeSession start() throws Exception {
        server = new StubServer();
        session = SdkTestSupport.start(server);
        return session;
    }

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            // The tracker and uploader are stopped before the server closes, so no background
            // upload or channel reconnect runs into a closed server.
            session.getTracker().stop();
            uploader().stop();
        }
        if (server != null) {
            server.close();
        }
    }

    private EventUploader uploader() throws ReflectiveOperationException {
        // The uploader is a private field of the session core, read by name through reflection.
        Field field = SessionCore.class.getDeclaredField("eventUploader");
        field.setAccessible(true);
        return (EventUploader) field.get(session.getCore());
    }

    private static int storedEvents(DatabaseHolder holder) {
        // Only a count is read; the transaction is ended in finally even when counting throws.
        DatabaseTransaction txn = holder.getConnection().beginTransaction();
        try {
            return txn.countEvents();
        } finally {
            txn.end();
        }
    }

    /** Polls for up to 10 s, letting the main looper's clock run (the session's lead is taken on a delay). */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Each round checks the condition and, if it is false, fails once 10 s of wall time have
        // passed, then advances the main looper 20 ms and sleeps 20 ms. A condition already true
        // returns before any idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static Map<String, Object> props(Object n) {
        // A one-entry map from n to the value gives each event a number the test can find again.
        return Collections.<String, Object>singletonMap("n", n);
    }

    @Test
    public void trackedEventsAreStoredUploadedAndKeptWhileTheServerRefuses() throws Exception {
        start();
        EventUploader uploader = uploader();
        // While uploads fail, the first event is refused once and stays in storage instead of
        // being dropped.
        server.failUploads = true;
        session.trackEvent("first", EventType.APP_INITIALIZED, props(1));
        await("a refused upload", () -> server.refused.size() == 1);
        assertEquals("a refused event stays queued", 1, storedEvents(uploader.dataStore));

        server.failUploads = false;
        session.trackEvent("second", EventType.START_ACTIVITY, props(2));
        session.trackEvent("third", EventType.APP_IN_FOREGROUND, props(3));
        // Once uploads succeed, the next batch holds all three events in tracking order, so event
        // i carries n = i + 1 and the refused one comes first.
        await("an upload", () -> !server.batches.isEmpty());
        JSONArray batch = new JSONArray(server.batches.get(0));
        assertEquals(3, batch.length());
        for (int i = 0; i < 3; i++) {
            JSONObject event = batch.getJSONObject(i);
            // the last field written under "" is the properties
            assertEquals(i + 1, event.getJSONObject("").getInt("n"));
            // Each event carries the current session id, an auth value starting with the app key
            // and a colon, and both time stamps.
            assertEquals(uploader.config.getSession().getId(), event.getLong("session_id"));
            assertTrue(event.getString("auth").startsWith(SdkTestSupport.APP_KEY + ":"));
            assertTrue(event.has("start_time") && event.has("end_time"));
        }
        // Sent events are deleted from storage after the upload, and no second batch was needed to
        // send them.
        await("sent events deleted", () -> storedEvents(uploader.dataStore) == 0);
        assertEquals(1, server.batches.size());
    }

    @Test
    public void uploaderWaitsWithSecondaryEventsAndDropsWhileSuspendedOrStopped() throws Exception {
        start();
        EventUploader uploader = uploader();
        uploader.scheduler.schedule(() -> { }, 0L).get(); // the start's first upload is done
        uploader.submitEvent("secondary");
        // Waiting 300 ms past the upload delay shows that a lone secondary event does not trigger
        // an upload by itself.
        Thread.sleep(DefaultRequestSender.UPLOAD_DELAY_MS + 300);
        assertTrue("a secondary event alone is not uploaded: " + server.batches, server.batches.isEmpty());
        // flush forces the held event out, and it arrives as one map event with an empty property
        // object.
        uploader.flush();
        await("the flushed upload", () -> server.batches.size() == 1);
        JSONObject map = new JSONArray(server.batches.get(0)).getJSONObject(0);
        assertEquals("map", map.getString("kind"));
        assertEquals(0, map.getJSONObject("").length());

        // An event submitted while suspended is dropped rather than queued, so after start the
        // next two events make a batch of exactly two.
        uploader.suspend();
        uploader.submitAll(EnumSet.of(EventType.APP_IN_BACKGROUND));
        uploader.start();
        uploader.submitAll(EnumSet.of(EventType.APP_IN_FOREGROUND, EventType.START_ACTIVITY));
        await("the upload after start", () -> server.batches.size() == 2);
        assertEquals("the suspended one was dropped", 2, new JSONArray(server.batches.get(1)).length());
        await("sent events deleted", () -> storedEvents(uploader.dataStore) == 0);

        // After stop, tracking and flushing store nothing and leave no pending work on the store
        // lock.
        uploader.stop();
        session.trackEvent("late", EventType.START_ACTIVITY, props(4));
        uploader.flush();
        assertEquals(0, storedEvents(uploader.dataStore));
        assertEquals(0, uploader.storeLock.getPendingCount());
    }

    /** Waits for a line from the SDK that the test accepts. */
    private JSONObject awaitLine(String what, Predicate<JSONObject> accepted) throws Exception {
        // A one-element array lets the lambda hand the matching line back out, since a lambda can
        // only capture effectively final locals.
        JSONObject[] found = new JSONObject[1];
        await(what, () -> {
            for (String line : server.dashboardReceived) {
                // An empty line is read as an empty object so the predicate always gets a
                // JSONObject. Every line received so far is rescanned each round, so an earlier
                // line can also match.
                JSONObject json = new JSONObject(line.isEmpty() ? "{}" : line);
                if (accepted.test(json)) {
                    found[0] = json;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void dashboardChannelConnectsTakesCommandsAndCarriesWhatTheSdkSends() throws Exception {
        start();
        // The hello line carrying the app key shows that the channel has connected.
        awaitLine("the hello", line -> SdkTestSupport.APP_KEY.equals(line.opt("appKey")));
        EventDispatcher tracker = session.getTracker();
        assertTrue(server.dashboardConnected() && tracker.isReady());

        // The session core's command handler is the tracker's listener, which is how commands from
        // the channel reach it.
        assertSame(session.getCore().commands, tracker.listener);
        // a preview, as the listener's handleOverride applies one it can read (none reads under the empty keys)
        StateManager engine = ExperimentsTest.get(session.getCore(), "stateManager");
        // The spec is built with ExperimentsTest's helpers and applied directly to the engine,
        // without going through the server.
        engine.applyEvents(ExperimentsTest.spec(1, ExperimentsTest.L(ExperimentsTest.action(1, null, ExperimentsTest.variant(12, 1))),
                ExperimentsTest.L(), ExperimentsTest.L()));
        server.answer = "{\"\":3}"; // the configuration: under the empty keys, a spec of another kind than 4
        assertTrue(server.sendCommand("{\"\":\"\"}"));
        // the command refreshes the session (one configuration request), then the listener (the engine's first refresh)
        await("the configuration request", () -> !server.batches.isEmpty());
        // Exactly one request, a no_op event, is the configuration request that the command
        // caused.
        JSONArray requests = new JSONArray(server.batches.get(0));
        assertEquals(1, requests.length());
        assertEquals("no_op", requests.getJSONObject(0).getString("kind"));
        // the answer goes to the engine; it is no spec, and the parse's ConfigException is reported
        DiagnosticReporter errors = uploader().config.getErrorReporter();
        // DATA_ERROR reaching exactly 1 shows the answer was parsed and rejected once.
        await("the reported answer", () -> errors.count(Event.DATA_ERROR) == 1);
        // the preview stays at the first refresh and ends at the second
        assertTrue(engine.isUsingOverride());
        assertTrue(server.sendCommand("{\"\":\"\"}"));
        await("the preview's end", () -> !engine.isUsingOverride());

        // a change of the session's values sends the experiment keys (none here)
        session.setAttributes(Collections.<String, Object>singletonMap("plan", "gold"));
        // The line is found because its value is an array, and the array is empty since no
        // experiment runs.
        JSONObject keys = awaitLine("the experiment keys", line -> line.opt("") instanceof JSONArray);
        assertEquals(0, keys.getJSONArray("").length());
    }

    @Test
    public void theStartPollsAtTheIntervalsOfItsPropertiesAndStopsOnABadOne() throws Exception {
        Properties bad = new Properties();
        bad.setProperty("", "soon"); // the interval properties' names are the empty table's
        // A non-numeric interval makes the start throw InvalidPropertyException, and the static
        // core stays unset.
        assertThrows(InvalidPropertyException.class, () -> SdkTestSupport.start(null, new ApptimizeOptions(), bad));
        assertNull(Apptimize.core);

        server = new StubServer();
        Properties every3s = new Properties();
        every3s.setProperty("", "100"); // poll and sync intervals: raised to 3000 ms
        long started = System.currentTimeMillis();
        // The first poll comes 3000 ms after the start and its upload 3000 ms after that, so at
        // least 6000 ms of wall time pass before a batch appears. That leaves about 4 s of await's
        // 10 s limit.
        session = SdkTestSupport.start(server, new ApptimizeOptions(), every3s);
        await("the polled configuration request", () -> !server.batches.isEmpty());
        assertTrue("polled after 3 s, uploaded 3 s later", System.currentTimeMillis() - started >= 6000);
        assertEquals("no_op", new JSONArray(server.batches.get(0)).getJSONObject(0).getString("kind"));
    }

    @Test
    public void dashboardMessagesWaitForPairingAndKeepTheirLastField() throws Exception {
        start();
        awaitLine("the hello", line -> line.has("appKey"));
        EventDispatcher tracker = session.getTracker();
        // The identity sent before pairing is dropped, while the event sent right after it still
        // goes out, so events do not wait for pairing.
        tracker.sendIdentity("held back until paired");
        tracker.sendEvent("tapped", EventType.START_FRAGMENT, props(5));
        awaitLine("the event", line -> line.optJSONObject("") != null
                && line.optJSONObject("").optJSONObject("") != null
                && line.optJSONObject("").optJSONObject("").optInt("n") == 5);

        // Once paired, the identity reaches the dashboard. The whole received log is then checked
        // for any trace of the earlier, unpaired one.
        tracker.setPaired(true);
        tracker.sendIdentity("user-7");
        awaitLine("the identity", line -> line.optJSONObject("") != null
                && "user-7".equals(line.optJSONObject("").opt("")));
        assertFalse(server.dashboardReceived.toString().contains("held back"));

        // a variable declared while the SDK runs sends the variables: each is its default under ""
        ApptimizeVar.createString("eventsTestVariable", "events-test-default");
        // Declaring a variable while the SDK runs triggers a message listing the variables; the
        // match looks for the default value in the array's text.
        awaitLine("the variables", line -> line.optJSONArray("") != null
                && line.optJSONArray("").toString().contains("{\"\":\"events-test-default\"}"));
    }

    private long hellos() {
        // Each connection sends one hello line containing appKey, so this count equals the number
        // of connections so far.
        return server.dashboardReceived.stream().filter(line -> line.contains("\"appKey\"")).count();
    }

    @Test
    public void channelClosesWhileHeldBackDisabledOrStopped() throws Exception {
        start();
        await("the channel", () -> hellos() == 1);
        EventDispatcher tracker = session.getTracker();

        // Each state that holds the channel back closes it, and clearing that state reconnects,
        // which the hello count rising to 2 and then 3 confirms.
        tracker.setStarted(true); // the session's lead went elsewhere
        await("the close", () -> !server.dashboardConnected());
        tracker.setStarted(false);
        await("the second connection", () -> hellos() == 2);

        tracker.setDisabled(true);
        await("the close", () -> !server.dashboardConnected());
        tracker.setDisabled(false);
        await("the third connection", () -> hellos() == 3);

        // After stop, toggling disabled and calling start do not reopen the channel. 300 ms later
        // it is still closed and not ready, and the hello count stays at 3.
        tracker.stop();
        await("the close", () -> !server.dashboardConnected());
        tracker.setDisabled(true);
        tracker.setDisabled(false);
        tracker.start();
        Thread.sleep(300);
        assertFalse("a stopped channel stays closed", server.dashboardConnected() || tracker.isReady());
        assertEquals(3, hellos());
    }

    @Test
    public void eventModelWritesStampsKindAndTheLastFieldUnderTheEmptyKey() throws Exception {
        // The keyed event writes its session id, times and auth under their own names, and has no
        // kind field.
        JSONObject keyed = KeyedMapEvent.createFactory().setName("n").setType(EventType.LOCALE_CHANGED)
                .setProperties(props(1)).setSessionId(9).setStartTime(10).setEndTime(20).setAuth("a:1").build().toJson();
        assertEquals(9, keyed.getLong("session_id"));
        assertEquals(10, keyed.getLong("start_time"));
        assertEquals(20, keyed.getLong("end_time"));
        assertEquals("a:1", keyed.getString("auth"));
        assertFalse("its own key replaces the kind", keyed.has("kind"));
        assertEquals(1, keyed.getJSONObject("").getInt("n"));

        // A map event built without auth writes no auth field, and its kind is map.
        JSONObject map = MapEvent.createFactory().setName("m").setProperties(props(2)).build().toJson();
        assertEquals("map", map.getString("kind"));
        assertEquals(2, map.getJSONObject("").getInt("n"));
        assertFalse("no auth, no field", map.has("auth"));

        // The list event writes its payloads as an array, and index 1 holds the second payload, n
        // = 4.
        JSONObject list = ListEvent.createFactory().setPayloads(Arrays.asList(
                new PropertyMap(props(3)), new PropertyMap(props(4)))).build().toJson();
        assertEquals("list", list.getString("kind"));
        assertEquals(4, list.getJSONArray("").getJSONObject(1).getInt("n"));

        JSONObject number = IntEvent.createInstance().setValue(42).build().toJson();
        assertFalse(number.has("kind"));
        assertEquals(42, number.getInt(""));

        JSONObject times = TimestampEvent.createFactory().setStart(100).setEnd(200).build().toJson();
        assertFalse(times.has("kind"));
        assertEquals("the end overwrites the start", 200, times.getLong(""));

        // NoOpEvent and SimpleEvent each build exactly four fields and differ only in their kind.
        for (Request<?, ?> plain : Arrays.<Request<?, ?>>asList(NoOpEvent.createFactory(), SimpleEvent.createFactory())) {
            JSONObject json = plain.build().toJson();
            assertEquals(4, json.length());
            assertFalse(json.has(""));
        }
        assertEquals("no_op", NoOpEvent.createFactory().build().toJson().getString("kind"));
        assertEquals("simple", SimpleEvent.createFactory().build().toJson().getString("kind"));
        assertEquals("app_in_background", EventType.APP_IN_BACKGROUND.getKey());
    }

    @Test
    public void storageKeepsOnlyCommittedWorkApartPerDatabaseAndSweepsTheOldest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two databases with different names in the same Application show that the second sees
        // none of the first's data.
        DatabaseHolder primary = new DatabaseHolder(app, "apptimize_primary");
        DatabaseHolder secondary = new DatabaseHolder(app, "apptimize_secondary");

        // Within one committed writer, a later put replaces an earlier one and remove drops a key,
        // so only kept = 3 survives. Events written directly and events sent as JSON both land in
        // the events table.
        StorageWriter writer = primary.getDatabase().openWriter();
        writer.put("kept", "1");
        writer.put("removed", "2");
        writer.put("kept", "3");
        writer.remove("removed");
        writer.writeEvents(Collections.<EventBase>singletonList(SimpleEvent.createFactory().setSessionId(5).build()));
        writer.sendEvents(Collections.singletonList(new JSONObject(props(6))));
        writer.commit();
        writer.close();

        // A writer closed without commit loses its put and its event, so kept stays 3 and the
        // table still holds two events.
        StorageWriter abandoned = primary.getDatabase().openWriter();
        abandoned.put("kept", "lost");
        abandoned.sendEvents(Collections.singletonList(new JSONObject(props(7))));
        abandoned.close();

        assertEquals(Collections.singletonMap("kept", "3"), primary.read());
        StorageReader reader = primary.getDatabase().openReader();
        assertEquals("3", reader.get("kept"));
        assertNull(reader.get("removed"));
        reader.close();
        // readEvents returns events in insertion order with rising ids: the simple event with
        // session 5, then the sent JSON with n = 6.
        DatabaseTransaction txn = primary.getConnection().beginTransaction();
        List<JSONObject> events = txn.readEvents();
        txn.setSuccessful();
        txn.end();
        assertEquals(2, events.size());
        assertEquals("simple", events.get(0).getString("kind"));
        assertEquals(5, events.get(0).optLong("session_id"));
        assertEquals(6, events.get(1).optInt("n"));
        assertTrue(events.get(0).optLong(EventsTable.ID_KEY) < events.get(1).optLong(EventsTable.ID_KEY));
        assertEquals(0, storedEvents(secondary));
        assertTrue(secondary.read().isEmpty());

        List<JSONObject> many = new ArrayList<>();
        // MAX_EVENTS new events on top of the two already stored make MAX_EVENTS + 2. Sweep keeps
        // the newest MAX_EVENTS, so the first one left is n = 100.
        for (int i = 0; i < EventsTable.MAX_EVENTS; i++) {
            many.add(new JSONObject(props(100 + i)));
        }
        StorageWriter bulk = primary.getDatabase().openWriter();
        bulk.sendEvents(many);
        bulk.commit();
        bulk.close();
        primary.getEventsTable().sweep();
        txn = primary.getConnection().beginTransaction();
        events = txn.readEvents();
        txn.end();
        assertEquals(EventsTable.MAX_EVENTS, events.size());
        assertEquals("the two oldest went", 100, events.get(0).optInt("n"));
        primary.close();
        secondary.close();
    }

    @Test
    public void statusLineParsesCodeAndMessage() {
        // The code is the second space-separated token and the reason phrase is the rest, empty
        // when there is none; null input gives null.
        StatusLine ok = StatusLine.parse("HTTP/1.1 200 OK");
        assertEquals(200, ok.statusCode);
        assertEquals("OK", ok.reasonPhrase);
        assertEquals("", StatusLine.parse("HTTP/1.0 404").reasonPhrase);
        assertNull(StatusLine.parse(null));
        // A missing code, a non-numeric code, a four-digit code, and a colon in place of the space
        // each throw ProtocolException.
        for (String bad : new String[]{"HTTP/1.1", "HTTP/1.1 2x0 OK", "HTTP/1.1 2000", "HTTP/1.1:200 OK"}) {
            assertThrows(bad, ProtocolException.class, () -> StatusLine.parse(bad));
        }
    }
}
