package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An owner's named calls, kept in step with the SDK's other processes: it announces the owner's checksum, has the
 * other processes run the owner's calls through the service, and posts calls to the owner itself.
 */
class Registry {
    private static final String TAG = Registry.class.getSimpleName();

    private final Object owner;
    private final Map<String, Method> methods;
    private final Settings settings;
    private final String storeName;

    Registry(Object owner, Map<String, Method> methods, ExecutionContext context) {
        this.owner = owner;
        this.methods = Collections.unmodifiableMap(new HashMap<String, Method>(methods));
        this.settings = Settings.current();
        this.storeName = owner.getClass().getSimpleName();
        if (settings != null) {
            settings.getStore(storeName).attach(owner, this.methods, context);
        } else {
            Logger.warn(TAG, storeName + ": no multi-process settings, calls stay in this process");
        }
    }

    // The owner's state is as stored: its checksum becomes the store's version.
    void sync(long checksum) {
        if (settings != null) {
            settings.getStore(storeName).setVersion(checksum);
        }
    }

    // The owner's state changed: takes the version and tells the service, which has the other processes catch up.
    void update(long checksum) {
        sync(checksum);
        MessengerBase client = client();
        if (client != null) {
            client.sendValue(storeName, null, checksum, new Object[0]);
        }
    }

    // The owner ran a named call: the other processes run it too and check that they reach the same checksum.
    void call(String name, long checksum, Object... args) {
        sync(checksum);
        MessengerBase client = client();
        if (client != null) {
            client.sendBroadcast(storeName, name, checksum, args);
        }
    }

    void send(String name, long checksum, Object[] args) {
        call(name, checksum, args);
    }

    // Posts the named call to the owner on the SDK thread; a failure is logged with the key and the source's id.
    void report(final String key, final long id, final String name, final Object[] args) {
        final Method method = methods.get(name);
        if (method == null) {
            Logger.warn(TAG, key + storeName + "#" + id + ": no call " + name);
            return;
        }
        SdkThread.submit(new Runnable() {
            @Override
            public void run() {
                if (!invoke(owner, method, args)) {
                    Logger.warn(TAG, key + storeName + "#" + id + ": call " + name + " failed");
                }
            }
        });
    }

    private MessengerBase client() {
        return settings == null ? null : settings.getClient();
    }

    // Runs the method on the owner; false when it could not run or threw.
    static boolean invoke(Object owner, Method method, Object[] args) {
        try {
            method.invoke(owner, args == null ? new Object[0] : args);
            return true;
        } catch (IllegalAccessException exception) {
            Logger.error(TAG, "call " + method.getName() + " not allowed", exception);
        } catch (IllegalArgumentException exception) {
            Logger.error(TAG, "call " + method.getName() + " with wrong arguments", exception);
        } catch (InvocationTargetException exception) {
            Logger.error(TAG, "call " + method.getName() + " threw", exception.getCause());
        }
        return false;
    }
}
