/*
 * Robolectric tests of how the SDK handles activities after a start against a StubServer. They
 * check that the monitor tracks foreground state and the current activity, and that the scheduler
 * runs callbacks on the main thread once an activity exists. They also check that screenshots
 * reach the editor as frames, that a failed editor connection is logged, and that the guard
 * suppresses callbacks and screenshots. Helpers find the monitor and the scheduler by reflection,
 * first on the Application's lifecycle callbacks and then on the monitor's listeners. Other
 * helpers idle the main looper until a condition holds and split the editor's byte stream into
 * length-prefixed JSON frames.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.apptimize.stubs.StubServer;

/**
 * Each test starts the SDK itself against the server made in setUp, and tearDown closes that
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /** An example screen with a few views. */
    public static class ShotActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A LinearLayout holding a TextView and a Button gives the screen a small tree of
            // three views to walk.
            LinearLayout root = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setText("Hello");
            root.addView(text);
            root.addView(new Button(this));
            setContentView(root);
        }
    }

    private StubServer server;

    @Before
    public void setUp() throws IOException {
        // A new server for each test keeps the editor bytes recorded by one test out of the next.
        server = new StubServer();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    /** The ActivityMonitor the start registered with the Application (through its ActivityLifecycleTracker). */
    static ActivityMonitor monitor() {
        // Reads the Application's private callback list by field name and returns the owner of the
        // first ActivityLifecycleTracker; if there is none, the test fails with an AssertionError.
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        for (Object callback : callbacks) {
            if (callback instanceof ActivityLifecycleTracker) {
                return ((ActivityLifecycleTracker) callback).owner;
            }
        }
        throw new AssertionError("the start registered no ActivityLifecycleTracker");
    }

    static ActivityScheduler scheduler(ActivityMonitor monitor) {
        // Uses the same reflection on the monitor's listeners field and returns only the first
        // ActivityScheduler found.
        List<?> listeners = ReflectionHelpers.getField(monitor, "listeners");
        for (Object listener : listeners) {
            if (listener instanceof ActivityScheduler) {
                return (ActivityScheduler) listener;
            }
        }
        throw new AssertionError("no ActivityScheduler hears the monitor");
    }

    /** Idles the main looper (and its delayed posts) until the condition holds, for up to 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each of the 250 rounds advances the looper clock 100 ms and sleeps 20 ms of real time.
        // That gives up to 25 s of looper time in about 5 s of wall time, while background threads
        // get real time to run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one still false after the last
        // round fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startedAndStoppedActivitiesMoveTheAppBetweenForegroundAndBackground() {
        SdkTestSupport.start(server);
        ActivityMonitor monitor = monitor();
        // Before any activity starts, the app counts as inactive.
        assertFalse(monitor.isActive());

        ActivityController<ShotActivity> first = Robolectric.buildActivity(ShotActivity.class).setup();
        assertTrue(monitor.isActive());
        assertSame(first.get(), monitor.getCurrentActivity());

        ActivityController<ShotActivity> second = Robolectric.buildActivity(ShotActivity.class).setup();
        // The second activity is set up before the first stops, so a started activity exists at
        // every moment and the current one becomes the newest.
        first.pause().stop();
        assertTrue("another activity is still started", monitor.isActive());
        assertSame(second.get(), monitor.getCurrentActivity());

        second.pause().stop();
        // Once the last started activity stops, the monitor reports inactive and its current
        // activity becomes null.
        assertFalse(monitor.isActive());
        assertNull(monitor.getCurrentActivity());

        Robolectric.buildActivity(ShotActivity.class).setup();
        assertTrue("back in the foreground", monitor.isActive());
    }

    @Test
    public void callbackRunsOnTheMainThreadWithTheCurrentActivity() throws Exception {
        SdkTestSupport.start(server);
        ActivityScheduler scheduler = scheduler(monitor());
        final AtomicReference<Activity> seen = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        // scheduled from another thread before any activity is current: it waits for one
        Thread caller = new Thread(() -> scheduler.schedule(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                seen.set(activity);
                thread.set(Thread.currentThread());
            }
        }));
        caller.start();
        // Joining makes the schedule call finish before the looper idles. Idling then runs
        // whatever was posted, and seen stays null because no activity is current yet.
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(seen.get());

        ShotActivity activity = Robolectric.buildActivity(ShotActivity.class).setup().get();
        // Setting up the activity makes it current, and idling runs the waiting callback with it.
        // The thread check shows the callback ran on the main looper's thread, not on the
        // caller's.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, seen.get());
        assertSame(Looper.getMainLooper().getThread(), thread.get());

        // a plain task posted from another thread runs on the main thread too
        final AtomicReference<Thread> taskThread = new AtomicReference<>();
        caller = new Thread(() -> scheduler.schedule(new BaseRunnable() {
            @Override
            public void run() {
                taskThread.set(Thread.currentThread());
            }
        }));
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), taskThread.get());
    }

    @Test
    public void screenshotOfTheCurrentActivityReachesTheEditorAsFrames() throws Exception {
        SdkTestSupport.start(server);
        Robolectric.buildActivity(ShotActivity.class).setup();
        // Frame id 1 arrives after an activity starts, before the test sends any request. Each
        // round of await reparses the whole editor byte stream.
        await(() -> screenshot(frames(server.editorBytes()), 1) != null);

        // The editor asks for another one over its socket (its type, as every editor message type, is "").
        assertTrue(server.sendFrame("{\"\":\"\"}"));
        await(() -> screenshot(frames(server.editorBytes()), 2) != null);
        JSONObject shot = screenshot(frames(server.editorBytes()), 2);
        assertFalse(shot.getString("image").isEmpty());
        // ScreenshotMessageTask's keys are empty: the app key and the view tree stand under one key, and of the
        // bound screen's tree (ViewBinding's keys are empty too) only the root's property list is left.
        assertEquals("[\"\"]", String.valueOf(shot.getJSONArray("").getJSONObject(0).names()));
    }

    @Test
    public void editorGoneReachesTheErrorHandler() throws Exception {
        // With the editor side closed before the start, the socket connect fails. The test passes
        // once SocketConnection logs a warning whose message contains ConnectException's class
        // name.
        server.closeEditor();
        SdkTestSupport.start(server);
        await(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SocketConnection.TAG)) {
                // Logger writes the exception's stack trace into the message
                if (item.type == Log.WARN && item.msg.contains(ConnectException.class.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void killSwitchStopsTheSchedulersCallbacksAndScreenshots() throws Exception {
        SdkTestSupport.start(server);
        ActivityScheduler scheduler = scheduler(monitor());
        AtomicInteger runs = new AtomicInteger();
        ActivityCallback count = new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                runs.incrementAndGet();
            }
        };
        // The guard is enabled before anything runs, so the callback scheduled next and the
        // screenshot the editor asks for must both stay undone.
        Apptimize.guard.setEnabled(true);
        scheduler.schedule(count);
        Robolectric.buildActivity(ShotActivity.class).setup();
        // The editor still connects while the guard is on; the later asserts show that only the
        // callback and the screenshot are held back.
        await(server::editorConnected);
        assertTrue(server.sendFrame("{\"\":\"\"}"));
        // One second of looper time plus half a second of real time gives posted work and the
        // socket a chance to act before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        assertEquals(0, runs.get());
        assertEquals("no screenshot", 0, server.editorBytes().length);

        // set while a callback ran: the callbacks that wait are dropped, and don't run once it is unset
        Apptimize.guard.setEnabled(false);
        scheduler.schedule(new ActivityCallback() {
            @Override
            public void onActivity(Activity activity) {
                scheduler.schedule(count);
                Apptimize.guard.setEnabled(true);
            }
        });
        // runOneTask runs only the outer callback, which schedules count and then enables the
        // guard. Disabling the guard and idling afterwards shows count was dropped, not just
        // deferred.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Apptimize.guard.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runs.get());
    }

    private static List<JSONObject> frames(byte[] bytes) {
        List<JSONObject> frames = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Each frame is a 4-byte big-endian length (ByteBuffer's default order) followed by that
        // many UTF-8 bytes of JSON. A trailing partial frame ends the loop, so a stream read
        // mid-write yields only whole frames. For example, 00 00 00 02 followed by {} gives one
        // empty object.
        while (buffer.remaining() >= 4) {
            int length = buffer.getInt();
            if (buffer.remaining() < length) {
                break;
            }
            byte[] body = new byte[length];
            buffer.get(body);
            try {
                frames.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } catch (org.json.JSONException e) {
                // A frame that is not valid JSON fails the test at once.
                throw new AssertionError(e);
            }
        }
        return frames;
    }

    private static JSONObject screenshot(List<JSONObject> frames, int id) {
        for (JSONObject frame : frames) {
            // optInt gives 0 for a frame with no id, so only ids of 1 or more can be picked; the
            // first matching frame wins.
            if (frame.optInt("id") == id) {
                return frame;
            }
        }
        return null;
    }
}
