/*
 * Persists a list of typed settings to a key-value store and loads them back. register pairs a
 * SettingKey, used as the codec that parses stored text, with a ValueParser that supplies the
 * storage key and holds the current value. loadSettings reads every registered key in one reader
 * transaction and only then applies the parsed values. saveSettings snapshots values under the
 * StorageLock and then writes or removes each key through one writer. Disk work relaxes
 * StrictMode's disk-write policy and restores it in a finally block, and stop makes later loads
 * and saves return without effect.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    /**
     * Shared key types for JSON object, JSON array and long settings, created in the static
     * initializer once the string table is complete.
     */
    public static SettingKey<JSONObject> objectSetting;
    public static SettingKey<JSONArray> arraySetting;
    public static SettingKey<Long> longSetting;
    private final DatabaseHolder databaseProvider;
    private List<SettingEntry<?>> registered;
    /**
     * Set by stop and never cleared. loadSettings and saveSettings check it before doing anything.
     */
    private boolean stopped;
    /**
     * Created once in the constructor from the task factory, wrapping a RefreshCallback for this
     * store; scheduleRefresh reuses this handle.
     */
    private final TaskScheduler refreshHandle;
    private final String tag;
    /**
     * Held while saveSettings reads the bindings' values, and marked persisted after a successful
     * commit.
     */
    private final StorageLock lock;
    private ParseContext config;
    /**
     * Log prefixes, each followed by the setting key: index 0 for a failed save, index 1 for a
     * JSON parse failure, and index 2 for a number parse failure.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table and creates the shared setting keys.
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Slots fill in order 0, 1, 2. The three setting keys are created only in the final
        // branch, after the array has been published.
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int mask;
                        switch (position % 5) {
                            case 0:
                                mask = 28;
                                break;
                            case 1:
                                mask = 42;
                                break;
                            case 2:
                                mask = 19;
                                break;
                            case 3:
                                mask = 88;
                                break;
                            default:
                                mask = 87;
                                break;
                        }
                        work[offset] = (char) (ch ^ mask);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        offset = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            strings = decoded;
                            SettingsStore.objectSetting = new ObjectSetting();
                            SettingsStore.arraySetting = new ArraySetting();
                            SettingsStore.longSetting = new LongSetting();
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    public SettingsStore(StorageLock lock, DatabaseHolder databaseProvider, ParseContext config) {
        super();
        this.tag = SettingsStore.class.getSimpleName();
        this.registered = new ArrayList<>();
        this.stopped = false;
        this.lock = lock;
        this.databaseProvider = databaseProvider;
        this.config = config;
        this.refreshHandle = config.getTaskFactory().create(new RefreshCallback(this));
    }

    public <T> void register(SettingKey<T> key, ValueParser<T> parser) {
        // The key becomes the entry's codec and the parser its binding. Registering the same key
        // name twice adds two entries, and both read the same stored text on load.
        SettingEntry<T> entry = new SettingEntry<>(null);
        SettingEntry.setCodec(entry, key);
        SettingEntry.setBinding(entry, parser);
        this.registered.add(entry);
    }

    public void loadSettings() {
        boolean flag = EventBase.flag;
        if (this.stopped) {
            return;
        }

        // Stored text is collected first and applied only after the reader is closed, so parsing
        // and setValue run outside the storage transaction.
        Map map = new HashMap<>();
        // allowThreadDiskWrites returns the previous policy, which the outer finally restores even
        // if opening or reading the database throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            StorageReader reader = this.databaseProvider.getDatabase().openReader();
            try {
                for (SettingEntry entry : this.registered) {
                    String value = reader.get(SettingEntry.bindingOf(entry).getKey());
                    map.put(SettingEntry.bindingOf(entry).getKey(), value);
                    if (flag) {
                        break;
                    }
                }
                // If any read throws, commit is skipped, but the inner finally still closes the
                // reader.
                reader.commit();
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        for (SettingEntry entry : this.registered) {
            // A null stored text reaches applySetting, which then passes null to setValue.
            this.applySetting((String) map.get(SettingEntry.bindingOf(entry).getKey()), entry);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Parses the stored text with the entry's codec and gives the result to the binding; null text
     * skips parsing and sets null. A JSON or number parse failure is logged and leaves the binding
     * unchanged, because setValue is never reached.
     */
    private <T> void applySetting(String stored, SettingEntry<T> entry) {
        try {
            Object value = null;
            if (stored != null) {
                value = SettingEntry.codecOf(entry).parse(stored);
            }
            SettingEntry.bindingOf(entry).setValue(value);
        } catch (JSONException e) {
            Logger.error(this.tag, strings[1] + SettingEntry.bindingOf(entry).getKey(), e);
        } catch (NumberFormatException e) {
            Logger.error(this.tag, strings[2] + SettingEntry.bindingOf(entry).getKey(), e);
        }
    }

    final void saveSettings() {
        boolean flag = EventBase.flag;
        if (this.stopped) {
            return;
        }
        // When options are disabled, nothing is written or removed.
        if (!this.config.getOptions().isEnabled()) {
            return;
        }

        Map map = new HashMap<>();
        // Builds a map from key to text under the lock, where null means the key should be
        // removed. The disk write happens after the lock is released.
        synchronized (this.lock) {
            for (SettingEntry entry : this.registered) {
                // An unset binding maps its key to null and, while EventBase.flag is false, skips
                // to the next entry.
                if (SettingEntry.bindingOf(entry).isUnset()) {
                    map.put(SettingEntry.bindingOf(entry).getKey(), null);
                    if (!flag) {
                        continue;
                    }
                }
                try {
                    // If getValue throws JSONException, the key is left out of the map, so its
                    // stored text is neither rewritten nor removed. The failure is logged and
                    // reported as SETTING_WRITE_FAILED with the entry and exception.
                    Object value = SettingEntry.bindingOf(entry).getValue();
                    if (value == null) {
                        map.put(SettingEntry.bindingOf(entry).getKey(), null);
                        if (flag) {
                            map.put(SettingEntry.bindingOf(entry).getKey(), value.toString());
                        }
                    } else {
                        // This toString text is what loadSettings later hands to the codec's parse
                        // method.
                        map.put(SettingEntry.bindingOf(entry).getKey(), value.toString());
                    }
                } catch (JSONException e) {
                    Logger.error(this.tag, strings[0] + SettingEntry.bindingOf(entry).getKey(), e);
                    this.config.getEventReporter().report(Event.SETTING_WRITE_FAILED, new ErrorInfoMap(this, entry, e));
                }
                if (flag) {
                    break;
                }
            }
        }

        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            StorageWriter writer = this.databaseProvider.getDatabase().openWriter();
            try {
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    // Non-null text is put and null text removes the key. Every change goes
                    // through the same writer before the single commit.
                    if (entry.getValue() != null) {
                        writer.put((String) entry.getKey(), (String) entry.getValue());
                        if (!flag) {
                            continue;
                        }
                    }
                    writer.remove((String) entry.getKey());
                    if (flag) {
                        break;
                    }
                }
                writer.commit();
                // Reached only when commit returns normally, so a write that throws does not mark
                // the lock persisted.
                this.lock.markPersisted();
            } finally {
                writer.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Deletes one key with its own writer and commit. It does nothing when options are disabled,
     * ignores stopped, and leaves registered bindings untouched.
     */
    public void removeSetting(String key) {
        if (this.config.getOptions().isEnabled()) {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                StorageWriter writer = this.databaseProvider.getDatabase().openWriter();
                try {
                    writer.remove(key);
                    writer.commit();
                } finally {
                    writer.close();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

    public void scheduleRefresh(long delay) {
        try {
            // The delay is passed unchanged to the scheduler; nothing is scheduled while options
            // are disabled.
            if (this.config.getOptions().isEnabled()) {
                this.refreshHandle.schedule(delay);
            }
        }
        catch (NumberFormatException e) {
            throw e;
        }
    }

    public void startRefresh() {
        // Uses a fixed delay of 2000, with the same enabled check as scheduleRefresh.
        this.scheduleRefresh(2000L);
    }

    /**
     * Only loadSettings and saveSettings check the flag. removeSetting and scheduleRefresh keep
     * working, and an already scheduled refresh is left as it is.
     */
    public void stop() {
        this.stopped = true;
    }
}
