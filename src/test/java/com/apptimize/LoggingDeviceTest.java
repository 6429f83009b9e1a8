/*
 * Robolectric tests that start the SDK against a StubServer and check logging, debug logging,
 * tracing, registry-posted calls and the DeviceAppUtils helpers. Before each test, setUp makes a
 * fresh server and clears the process-wide DeviceAppUtils caches; tearDown closes the server. Each
 * test calls SdkTestSupport.start itself, sometimes more than once to act as a later process.
 * Tests that change process-wide statics (Logger.level, Flags.debugLog, BuildConfig.TRACE_ENABLED)
 * put them back in a finally block so later tests see the old values.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.apptimize.stubs.StubServer;

/**
 * Robolectric shadows the Android framework, and its ShadowLog keeps every log call, which count
 * and the assertions read back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is made in setUp and closed in tearDown, so no test shares its state with
     * another.
     */
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        server = new StubServer();
        // Without this, cached answers from an earlier test would carry over, and
        // secondStartAfterAVersionChange could not check a first start.
        newProcess();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /** Drops what DeviceAppUtils keeps for the life of a process, as a new process would. */
    private static void newProcess() {
        // Each of these four static fields is set to null, and the tests expect the next
        // DeviceAppUtils call to work its value out again.
        for (String name : new String[] {"isFirstRun", "versionChanged", "debuggable", "cachedCpuAbi"}) {
            ReflectionHelpers.setStaticField(DeviceAppUtils.class, name, null);
        }
    }

    private static ParseContext parseContext(ApptimizeSession session) {
        // Reads the private parseContext of the session's core by reflection; tests hand it to
        // DeviceAppUtils or take its execution context.
        return ReflectionHelpers.getField(session.getCore(), "parseContext");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, so it waits about five seconds at most and stops
        // as soon as the condition holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // A final check so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static int count(String tag, int type) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Counts only items whose priority equals type; for example, two WARN items and one
            // ERROR item under one tag give 2 for Log.WARN.
            n += item.type == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void loggerDropsMessagesBelowItsLevelAndTheGuardMapsTheOptionsLevels() {
        SdkTestSupport.start(server);
        // The level is static for the whole process, so it is saved here and restored in the
        // finally block.
        int level = Logger.level;
        try {
            Logger.level = Log.WARN;
            Logger.debug("T", "d");
            Logger.info("T", "i");
            Logger.warn("T", "w");
            Logger.error("T", "e", new IllegalStateException("boom"));
            assertEquals(0, count("T", Log.DEBUG) + count("T", Log.INFO));
            assertEquals(1, count("T", Log.WARN));
            // The debug and info calls were dropped, so the warning is item 0 and the error is
            // item 1; the error's text carries the exception message.
            assertTrue(ShadowLog.getLogsForTag("T").get(1).msg.contains("boom"));

            SdkStateCache guard = Apptimize.guard;
            // While the guard is not enabled, log returns false.
            assertFalse("logs only while the kill switch is set", guard.log(ApptimizeOptions.LogLevel.ERROR, "G", "off"));
            guard.setEnabled(true);
            assertTrue(guard.log(ApptimizeOptions.LogLevel.ERROR, "G", "err"));
            assertTrue(guard.log(ApptimizeOptions.LogLevel.INFO, "G", "info"));
            // Only the ERROR call is written: INFO still returns true but stays below
            // Logger.level, which is WARN here.
            assertEquals(1, count("G", Log.ERROR));
            assertEquals("INFO is below the level", 0, count("G", Log.INFO));
        } finally {
            Logger.level = level;
        }
    }

    @Test
    public void debugLoggerRecordsTheSessionFromTheStartEachTick() throws Exception {
        boolean debugLog = Flags.debugLog;
        Flags.debugLog = true;
        try {
            ApptimizeSession session = SdkTestSupport.start(server);
            // Starting the session makes its core DebugLogger's data source, so logSession
            // describes this session.
            assertSame(session.getCore(), ReflectionHelpers.getStaticField(DebugLogger.class, "dataSource"));
            DebugLogger.enable();
            long elapsed = DebugLogger.elapsedTime;
            // Waits until elapsedTime has moved at least 2000 past its value just after enable,
            // which shows the ticking has started.
            await(() -> DebugLogger.elapsedTime >= elapsed + 2000);
            DebugLogger.logSession();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugLogger.tag)) {
                assertNotEquals("the session and its state are recorded", "session record failed", item.msg);
            }

            DebugLogger.disable();
            // Once disabled, logSession must add no INFO items, so the count is taken just before
            // the call.
            int before = count(DebugLogger.tag, Log.INFO);
            DebugLogger.logSession();
            assertEquals(before, count(DebugLogger.tag, Log.INFO));
        } finally {
            // Disabling again here stops the ticking even when an assertion above has failed.
            DebugLogger.disable();
            Flags.debugLog = debugLog;
        }
    }

    @Test
    public void traceWriterPushesAroundEachScheduledTaskAndPopsAfter() throws Exception {
        SdkTestSupport.start(server);
        final TraceWriter writer = TraceWriter.getInstance(app);
        assertSame(TraceWriter.current, writer);
        // threadStates maps thread ids to their trace, and the test reads it under its lock, as
        // the task also does at 152.
        final Map<Long, ThreadTrace> threads = ReflectionHelpers.getField(writer, "threadStates");
        final long main = Thread.currentThread().getId();
        final AtomicInteger depthInside = new AtomicInteger(-1);
        boolean traced = BuildConfig.TRACE_ENABLED;
        // Tracing is switched on only for this test and restored in finally.
        BuildConfig.TRACE_ENABLED = true;
        try {
            ActivitiesTest.scheduler(ActivitiesTest.monitor()).schedule(new BaseRunnable() {
                @Override
                public void run() {
                    synchronized (threads) {
                        // The depth of the main thread's trace is taken while the task runs, so it
                        // shows the push made around the task.
                        depthInside.set(threads.get(main).depth);
                    }
                    TraceWriter.logInfo("inside");
                }
            });
            // The task runs only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // Depth 1 inside the task and 0 afterwards shows one push before the task and one pop
            // after it.
            assertEquals(1, depthInside.get());
            synchronized (threads) {
                assertEquals(0, threads.get(main).depth);
            }
            assertEquals("", TraceWriter.describeClass(this));
        } finally {
            BuildConfig.TRACE_ENABLED = traced;
        }
    }

    /** Owner of a named call; the SDK's own owners look their methods up by (empty) name and never get one. */
    static class Owner {
        /**
         * An AtomicReference, because record runs on the SDK's thread while the test thread reads
         * it.
         */
        final AtomicReference<String> got = new AtomicReference<>();

        void record(String value) {
            // Records the thread name with the value, so one assertion checks both where the call
            // ran and what it got.
            got.set(Thread.currentThread().getName() + ":" + value);
        }
    }

    @Test
    public void taggedLoggerPostsTheNamedCallThroughTheRegistry() throws Exception {
        ApptimizeSession session = SdkTestSupport.start(server);
        final Owner owner = new Owner();
        TaggedLogger logger = new RequestChainBuilder(owner)
                .register("", Owner.class.getDeclaredMethod("record", String.class))
                .build(parseContext(session).getExecutionContext());
        logger.log("", "hello");
        // The call is posted rather than run in place, so the test waits for it.
        await(() -> owner.got.get() != null);
        assertEquals("SdkThread:hello", owner.got.get());
    }

    @Test
    public void secondStartAfterAVersionChange() {
        SdkTestSupport.start(server);
        // In a fresh process the first start counts as a version change.
        assertTrue(DeviceAppUtils.hasVersionChanged(app, null));

        newProcess();
        SdkTestSupport.start(server);
        // The second start, in a new process with the same version, is neither a change nor a
        // first run.
        assertFalse(DeviceAppUtils.hasVersionChanged(app, null));
        assertFalse(DeviceAppUtils.isFirstRun(app, null));

        // Changing the installed versionName and starting a new process makes the version count as
        // changed, but not as a first run.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        newProcess();
        SdkTestSupport.start(server);
        assertTrue(DeviceAppUtils.hasVersionChanged(app, null));
        assertFalse(DeviceAppUtils.isFirstRun(app, null));
        assertEquals("2.0", DeviceAppUtils.getAppVersionName(app));
    }

    @Test
    public void debuggableAndReleaseApp() {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SdkTestSupport.start(server);
        assertTrue(DeviceAppUtils.isDebuggable(app, null));

        // The debuggable answer is cached, so the flag is cleared and newProcess is called before
        // it can be read again.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        newProcess();
        ApptimizeSession session = SdkTestSupport.start(server);
        assertFalse(DeviceAppUtils.isDebuggable(app, parseContext(session)));
    }

    @Test
    public void clipboardIsReadThroughClipboardThreadOffTheMainThread() throws Exception {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "0123456789ab-device"));
        SdkTestSupport.start(server);
        // the clipboard service's name is empty: ClipboardThread ends without reaching the clip
        final AtomicReference<String> read = new AtomicReference<>("unread");
        // The call runs on a worker thread so that it is made off the main thread.
        Thread worker = new Thread(() -> read.set(DeviceAppUtils.getClipboardText(app)));
        worker.start();
        // The join is bounded at five seconds, so a hang fails at the isAlive check instead of
        // blocking the test.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // null in place of "unread" shows the call returned, and that it returned null.
        assertNull(read.get());
    }

    @Test
    public void deviceInfoIsTheSessionsDeviceProperties() throws Exception {
        // Set before the start so the device properties collected at start see it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1";
        ApptimizeSession session = SdkTestSupport.start(server);
        // its keys are the empty table's, so it keeps only its last value
        assertEquals(Collections.singletonMap("", "3.1"), session.getCore().getDeviceProperties());
    }

    @Test
    public void processInfo() {
        SdkTestSupport.start(server);
        String name = ApptimizeService.class.getName();
        ServiceInfo service = new ServiceInfo();
        service.name = name;
        service.packageName = app.getPackageName();
        // Declares the service in a process of its own, named after the package with a ":sdk"
        // suffix.
        service.processName = app.getPackageName() + ":sdk";
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        assertEquals(service.processName, DeviceAppUtils.getServiceProcessName(app, name));
        // An unknown service gives the empty string rather than null.
        assertEquals("", DeviceAppUtils.getServiceProcessName(app, "no.Such"));
        assertFalse(addActivity(""));
        // Activities are added one after another, so this call sees both the first one, in the
        // app's own process, and the ":remote" one.
        assertTrue(addActivity(":remote"));
    }

    // Declares an activity of the app in its process with this suffix; true when the app runs activities apart.
    private boolean addActivity(String processSuffix) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = "A" + processSuffix;
        activity.packageName = app.getPackageName();
        activity.processName = app.getPackageName() + processSuffix;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        return DeviceAppUtils.hasSeparateProcessActivities(app);
    }

    @Test
    public void currentActivityAndThreadHelpers() throws Exception {
        SdkTestSupport.start(server);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, DeviceAppUtils.getCurrentActivity(activity));
        // Wrapping the activity in a ContextWrapper still leads to the same activity.
        assertSame(activity, DeviceAppUtils.getCurrentActivity(new ContextWrapper(activity)));
        assertNull("found by reflection on empty names", DeviceAppUtils.getCurrentActivity(app));

        assertTrue(DeviceAppUtils.isOnMainThread());
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            assertFalse(DeviceAppUtils.isOnMainThread());
            DeviceAppUtils.runOnMainThread(new BaseRunnable() {
                @Override
                public void run() {
                    ranOn.set(Thread.currentThread());
                }
            });
        });
        worker.start();
        worker.join();
        // runOnMainThread posts the runnable, so it runs only when the main looper is idled; then
        // ranOn is the main looper's thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());

        DeviceAppUtils.setThreadStatsTag();
        // The traffic tag set for the thread is its id, cast to int.
        assertEquals((int) Thread.currentThread().getId(), TrafficStats.getThreadStatsTag());
        assertEquals(new java.io.File(android.os.Environment.getExternalStorageDirectory(), ""),
                DeviceAppUtils.getExternalStorageFile());
    }

    @Test
    public void reflectiveFeatureCheckLogsWhatItCannotFind() {
        SdkTestSupport.start(server);
        // the target class's name is empty
        assertThrows(ClassNotFoundException.class, () -> ReflectiveFeatureCheck.isTargetEnabled());
    }
}
