package com.apptimize;

import java.lang.reflect.Field;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

import com.apptimize.stubs.StubServer;

/**
 * Starts the SDK for a test through its own start, {@link Apptimize#setup}, on this test's Application,
 * pointed at the stand-in servers. Robolectric keeps static state between tests, so the process-wide
 * singletons of the previous test's Application are dropped first.
 */
final class SdkTestSupport {

    static final String APP_KEY = "test-app-key";

    private SdkTestSupport() {
    }

    static ApptimizeSession start(StubServer server) {
        return start(server, new ApptimizeOptions(), new Properties());
    }

    static ApptimizeSession start(StubServer server, ApptimizeOptions options, Properties properties) {
        reset();
        if (server != null) {
            properties.setProperty(RequestFactory.SERVER_URL_PROPERTY, server.httpUrl());
            properties.setProperty(Apptimize.DASHBOARD_ENDPOINT_PROPERTY, server.dashboardEndpoint());
            properties.setProperty(SocketConnection.HOST_SETTING, "127.0.0.1");
            properties.setProperty(SocketConnection.PORT_SETTING, String.valueOf(server.editorPort()));
        }
        return Apptimize.setup(RuntimeEnvironment.getApplication(), APP_KEY, options, properties);
    }

    /** Drops the singletons that hold the previous test's Application. */
    static void reset() {
        Apptimize.core = null;
        Apptimize.guard = null;
        Apptimize.deferredWriter = null;
        Apptimize.pendingValues.clear();
        setStatic(KeyValueStore.getInstance(), "preferences", null);
        setStatic(ImageCache.class, "instance", null);
        setStatic(DeviceIds.class, "idFile", null);
        setStatic(DeviceIds.class, "deviceId", null);
        setStatic(TraceWriter.class, "instance", null);
        setStatic(Settings.class, "instance", null);
        TraceWriter.current = null;
    }

    private static void setStatic(Object owner, String name, Object value) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
