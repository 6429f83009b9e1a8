package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import com.apptimize.stubs.StubServer;

/**
 * The multi-process channel (ApptimizeService, MultiProcessBroadcaster, ServiceClient), the session's lifecycle
 * (SessionController, StateCallback) and the kill switch (SdkStateCache as Apptimize.guard), from the start.
 * The host binds ApptimizeService from the project's manifest; the test reaches it through the start's client.
 * A second process's client is a Messenger registered with another pid, as ServiceClient registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Message> toOther = new LinkedBlockingQueue<>();
    private final Messenger other = new Messenger(new Handler(LocalBroadcaster.getInstance().getLooper()) {
        @Override
        public void handleMessage(Message message) {
            toOther.add(Message.obtain(message));
        }
    });
    private final int otherPid = 4322;
    private StubServer server;
    private Messenger service;
    private ServiceClient client;
    private SessionController controller;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        ShadowProcess.setPid(4321); // the host's pid for this process (Robolectric's default, 0, means "no leader")
        SdkTestSupport.start(server);
        client = (ServiceClient) Settings.current().getClient();
        controller = ((StateCallback) client.listener).controller;
        await(() -> client.remoteMessenger != null);
        service = client.remoteMessenger;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void endEventsReachTheOtherClient() throws Exception {
        await(() -> controller.state == LifecycleState.ACTIVE);
        register(otherPid);
        // With the empty Bundle keys an end event's bundle keeps only its params, so a client that gets one relayed
        // reads null for the store and the call: this process's receiver is attached under that name.
        List<Object> here = new CopyOnWriteArrayList<>();
        Settings.current().getStore(null).attach(here,
                Collections.singletonMap(null, List.class.getMethod("add", Object.class)), null);

        // This process's owner runs a named call through its Registry: the other process gets it relayed.
        new RegistryBuilder(new Object()).build(null).call("", 1L, "from here");
        assertEquals("from here", params(next(2)));
        // The service keeps the last end event and hands it to a client that registers later.
        register(otherPid + 1);
        assertEquals("from here", params(next(2)));

        // The other process's end event (what ServiceClient.sendBroadcast sends) reaches the start's client.
        Bundle bundle = new Bundle();
        bundle.putSerializable("", new Object[] {"from other"});
        Message end = Message.obtain(null, 3);
        end.setData(bundle);
        service.send(end);
        await(() -> here.contains("from other"));
    }

    @Test
    public void leadIsRefusedUntilReleased() throws Exception {
        await(() -> controller.state == LifecycleState.ACTIVE);
        register(otherPid);
        assertEquals(0, askToLead().arg1);
        client.releaseLead();
        awaitLead();
    }

    @Test
    public void stopPausesServiceAndStopsSession() throws Exception {
        await(() -> controller.state == LifecycleState.ACTIVE);
        List<LifecycleState> seen = new CopyOnWriteArrayList<>();
        controller.addListener(new Lifecycle() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                seen.add(controller.state);
            }
        });
        register(otherPid);
        client.stop();
        next(5);
        // The session stops: its listeners are told while it is stopping, it gives the lead back and is idle.
        await(() -> controller.state == LifecycleState.IDLE);
        assertEquals(Collections.singletonList(LifecycleState.STOPPING), seen);
        awaitLead();
        // A client that registers with the paused service is told at once.
        register(otherPid + 1);
        next(5);
    }

    @Test
    public void killSwitchStopsGuardedWork() throws Exception {
        SdkStateCache guard = Apptimize.guard;
        String key = ApptimizeSession.idKey;
        new IdRunnable("first").run();
        assertEquals("first", new AttributeRequest(key).getValue());
        ApptimizeVar<String> var = ApptimizeVar.createString("kill", "d");
        assertSame(var, ApptimizeVar.createString("kill", "d"));

        guard.setEnabled(true);
        new IdRunnable("second").run();
        assertNull(new AttributeRequest(key).getValue());
        assertNotSame(var, ApptimizeVar.createString("kill", "d"));

        guard.setEnabled(false);
        assertEquals("first", new AttributeRequest(key).getValue());
    }

    @Test
    public void remoteListsSetSwitchThatSurvivesRestart() throws Exception {
        Apptimize.guard.applyRemoteLists(new JSONObject().put("", new JSONArray().put("another device")));
        assertFalse(Apptimize.guard.isEnabled());
        Apptimize.guard.applyRemoteLists(new JSONObject().put("", new JSONArray().put(DeviceIds.getDeviceId())));
        assertTrue(Apptimize.guard.isEnabled());

        SdkTestSupport.start(server); // the next process's start
        assertTrue("switch lost on restart", Apptimize.guard.isEnabled());
        ParseContext parseContext = new ParseContext(app, new ApptimizeOptions(), Settings.current());
        Apptimize.guard.reportState(parseContext);
        assertEquals(1, parseContext.getReporter().count(Event.DEVICE_STATE));
    }

    @Test
    public void crashMarkerIsWrittenAndDeleted() {
        File marker = new File(app.getCacheDir(), DeviceIds.getDeviceId());
        Apptimize.guard.writeCache("{}");
        assertTrue(marker.exists());
        Apptimize.guard.deleteCache();
        assertFalse(marker.exists());
    }

    private void register(int pid) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("", pid);
        Message registration = Message.obtain(null, 2);
        registration.setData(bundle);
        registration.replyTo = other;
        service.send(registration);
        next(4);
    }

    private Message askToLead() throws Exception {
        Message ask = Message.obtain(null, 4, otherPid, 0);
        ask.replyTo = other;
        service.send(ask);
        return next(3);
    }

    private static Object params(Message relayed) {
        return ((Object[]) relayed.getData().getSerializable(""))[0];
    }

    // Asks until the other client may lead: the release it waits for goes out on the client's own queue.
    private void awaitLead() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (askToLead().arg1 != 1) {
            assertTrue("lead not released", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        }
    }

    // The next reply to the other client, which must be of this kind. The service runs in this process, so it
    // also tells the other client of each version change of this process's stores (kind 1): those are passed over.
    private Message next(int what) throws InterruptedException {
        Message message;
        do {
            message = toOther.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply", message);
        } while (message.what == 1 && what != 1);
        assertEquals(what, message.what);
        return message;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
