/*
 * Decides whether the SDK is enabled in this process and keeps device state across runs. It uses a
 * per-process cache file, a cached and a remote config snapshot, and device-ID sets stored as JSON
 * arrays in a key-value store. The constructor does most of the work: it resolves the process
 * name, loads both snapshots, reads and then deletes the cache file, and may add this device's ID
 * to a stored set. It then fixes the excluded and listed flags from the stored sets. Afterwards,
 * applyRemoteLists can enable the instance, while log, writeCache and reportState act on the
 * resulting state under the instance lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkStateCache {
    private static final String logTag = SdkStateCache.class.getSimpleName();

    /**
     * Stays null on both early-return paths of the constructor; otherwise it is a file in the
     * context's cache directory whose name combines the process name and the device ID.
     */
    private final File cacheFile;
    private final Context appContext;
    private final boolean mainProcess;
    /**
     * Stays empty unless the running-process scan finds this PID; the empty value makes the
     * file-name getters choose their unprefixed names.
     */
    private String processName = "";

    /**
     * The cached snapshot is cleared by reportState after its first report, so a later call sends
     * no cached-config event.
     */
    ConfigSnapshot cachedConfig = null;
    ConfigSnapshot remoteConfig = null;
    /**
     * Holds the cache file's first token or one of two stored values; when non-null it is added to
     * every log line and reported as a device-state event.
     */
    private String cachedId = null;
    private final boolean excluded;
    private boolean enabled = false;
    private boolean listed = false;

    public SdkStateCache(final Context context, final ParseContext parseContext, final boolean checkProcessName, final boolean mainProcess) {
        boolean z = Apptimize.x;
        appContext = context.getApplicationContext();
        this.mainProcess = mainProcess;

        // A secondary process that skips the name check gets no cache file and starts enabled,
        // without reading any stored state.
        if (!mainProcess && !checkProcessName)  {
            cacheFile =  null;
            excluded = false;
            cachedId = null;
            listed = false;
            enabled = true;
            return;
        }

        // Below API 19 the same fileless, enabled state is used, and the disabled state is logged.
        if (Build.VERSION.SDK_INT < 19) {
            cacheFile =  null;
            excluded = false;
            cachedId = null;
            listed = false;
            enabled = true;
            Apptimize.logDisabled(strings[23]);
            return;
        }

        if (checkProcessName) {
            try {
                final int pid = android.os.Process.myPid();
                // Any exception here, including a null list of running processes, is caught below
                // and leaves processName empty.
                for (final ActivityManager.RunningAppProcessInfo processInfo : ((ActivityManager)context.getSystemService(strings[17])).getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        if (!z) {
                            // Process.myPid() should only return one match.
                            break;
                        }
                    }
                    if (z) {
                        break;
                    }
                }
            } catch (Exception e) {
                // The process name stays empty on failure.
            }
        }

        // The snapshots are read only after the name lookup, because their file names depend on
        // processName.
        cachedConfig = ConfigFiles.readConfig(context, parseContext, getCachedConfigFileName());
        if (cachedConfig != null) {
            Logger.internalLog(logTag, strings[14] + cachedConfig.getTimestamp().getTime() + " " + cachedConfig.getTimestamp() + strings[19] + cachedConfig.getContents());
        }

        remoteConfig = ConfigFiles.readRemoteConfig(context, parseContext, getRemoteConfigFileName());
        if (remoteConfig != null) {
            Logger.internalLog(logTag, strings[13] + remoteConfig.getTimestamp().getTime() + " " + remoteConfig.getTimestamp());
        }

        // Reading the cache file is disk I/O, so StrictMode disk reads are allowed only for this
        // block, and the caller's policy is restored in the finally.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            cachedId = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }

        // A leftover cache file's token becomes cachedId and the device ID is stored; deleting the
        // file ensures the token is consumed only once.
        if (cachedId != null) {
            storeDeviceState();
            cacheFile.delete();
        }
        // The cached config's contents start with a marker token.
        if (cachedConfig != null
                && cachedConfig.getContents() != null
                && cachedConfig.getContents().length() > 0
                && cachedConfig.getContents().split("").length > 0
                && cachedConfig.getContents().split("")[0].equals(strings[24])) {
            // This replaces any ID taken from the cache file whenever the cached contents begin
            // with the marker token.
            cachedId = strings[18];
            storeDeviceState();
        }
        // The cached config is not at least a minute newer than the remote config.
        if (cachedId == null && cachedConfig != null && remoteConfig != null &&
                cachedConfig.getTimestamp().getTime() < remoteConfig.getTimestamp().getTime() + 60 * 1000) {
            cachedId = strings[20];
            storeDeviceState();
        }

        // The excluded flag is final and set only here, so later changes to the stored set through
        // applyRemoteLists do not affect this instance.
        Set<String> excludedDeviceIds = loadSet(strings[22]);
        excluded = excludedDeviceIds.contains(DeviceIds.getDeviceId());
        Logger.internalLog(logTag, strings[16] + excluded + strings[21] + excludedDeviceIds);

        Set<String> listedDeviceIds = loadSet(strings[15]);
        listed = listedDeviceIds.contains(DeviceIds.getDeviceId());
        // Enabled starts out equal to membership in the listed set; applyRemoteLists or setEnabled
        // can change it later.
        enabled = listed;
    }

    /**
     * Returns the file's first token under the stored charset and delimiter. It returns null if
     * the file is missing or if opening or reading fails; for an empty file, Scanner.next throws,
     * and the catch logs it.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner cacheScanner = null;
        try {
            cacheScanner = new Scanner(cacheFile, strings[36]);
            return cacheScanner.useDelimiter(strings[38]).next();
        } catch (Exception e) {
            Logger.internalLog(logTag, strings[37] + e);
        } finally {
            if (cacheScanner != null) {
                cacheScanner.close();
            }
        }
        return null;
    }

    /**
     * Loads, adds and saves: because a set is used, storing the same device ID again changes
     * nothing. The constructor can call this more than once.
     */
    private void storeDeviceState() {
        String deviceId = DeviceIds.getDeviceId();

        Logger.trace(logTag, strings[28] + cachedId);

        Set<String> excludedDeviceIds = loadSet(strings[27]);
        excludedDeviceIds.add(deviceId);
        saveString(strings[26], new JSONArray(excludedDeviceIds).toString());
    }

    /**
     * Listed is parsed before the try, and its check sits in finally, so it still runs if parsing
     * or saving the excluded set throws.
     */
    public void applyRemoteLists(JSONObject preferences) {
        Set<String> listed = parseSet(preferences, strings[31]);
        try {
            Set<String> excluded = parseSet(preferences, strings[33]);
            saveString(strings[32], new JSONArray(excluded).toString());
        } finally {
            if (listed.contains(DeviceIds.getDeviceId())) {
                boolean needsInitialConfig = false;
                // The check and update share the lock, so only the call that turns enabled from
                // false to true triggers a refresh; the refresh runs outside the lock.
                synchronized (this) {
                    if (!enabled) {
                        needsInitialConfig = true;
                    }
                    enabled = true;
                    this.listed = true;
                }
                if (needsInitialConfig) {
                    Apptimize.refresh();
                }
            }
        }
    }

    private String getCacheFileName() {
        // With processName "p" and device ID "d", the name is the stored prefix followed by "pd";
        // with an empty processName, a different prefix is followed by "d".
        return processName.equals("") ? strings[1] + DeviceIds.getDeviceId() : strings[0] + processName + "" + DeviceIds.getDeviceId();
    }

    private String getCachedConfigFileName() {
        return processName.equals("") ? strings[30] : strings[29] + processName;
    }

    private String getStateFileName() {
        return strings[11];
    }

    private String getRemoteConfigFileName() {
        return processName.equals("") ? strings[35] : strings[34] + processName;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getCachedConfigPath(Context context) {
        return ConfigFiles.getFile(context, getCachedConfigFileName()).getAbsolutePath();
    }

    public String getCachePath(Context context) {
        // When the build flag is set, the state file is placed under external storage; otherwise
        // it goes in the config directory.
        return (BuildConfig.useAlternateDirectory ? new File(DeviceAppUtils.getExternalStorageFile(), getStateFileName()) : ConfigFiles.getFile(context, getStateFileName())).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false and logs nothing while disabled. Otherwise the prefix marks a main or
     * secondary process, or carries the device ID when listed, cachedId is appended if present,
     * and the message is logged at the requested level.
     */
    public boolean log(final ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        boolean z = Apptimize.x;
        if (!isEnabled()) {
            return false;
        }

        String prefix;
        if (!listed || z) {
            if (!mainProcess) {
                prefix = strings[4];
            } else {
                prefix = strings[5];
                if (z) {
                    prefix = strings[4];
                }
            }
        } else {
            prefix = strings[3] + DeviceIds.getDeviceId() + strings[7];
        }

        String ids = "";
        if (cachedId != null) {
            ids = strings[6] + cachedId + "";
        }

        String cacheInfo = prefix + ids + strings[8] + message;

        // Each level logs once at its own level; the extra calls at higher levels run only when
        // Apptimize.x is set.
        switch (logLevel) {
            case VERBOSE:
                Logger.verbose(tag, cacheInfo);
                if (z) {
                    Logger.debug(tag, cacheInfo);
                }
                if (z) {
                    Logger.info(tag, cacheInfo);
                }
                if (z) {
                    Logger.warn(tag, cacheInfo);
                }
                if (z) {
                    Logger.error(tag, cacheInfo);
                }
                break;
            case DEBUG:
                Logger.debug(tag, cacheInfo);
                if (z) {
                    Logger.info(tag, cacheInfo);
                }
                if (z) {
                    Logger.warn(tag, cacheInfo);
                }
                if (z) {
                    Logger.error(tag, cacheInfo);
                }
                break;
            case INFO:
                Logger.info(tag, cacheInfo);
                if (z) {
                    Logger.warn(tag, cacheInfo);
                }
                if (z) {
                    Logger.error(tag, cacheInfo);
                }
                break;
            case WARNING:
                Logger.warn(tag, cacheInfo);
                if (z) {
                    Logger.error(tag, cacheInfo);
                }
                break;
            case ERROR:
                Logger.error(tag, cacheInfo);
                break;
            default:
                // do nothing
                break;
        }
        return true;
    }

    /**
     * Overwrites the cache file with the string encoded in the stored charset. It returns false if
     * opening or writing throws, and the return inside the close handler makes a close failure
     * return false even after a good write.
     */
    public synchronized boolean writeCache(final String jsonData) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream cacheOutputStream = null;
            boolean success;
            try {
                cacheOutputStream = new FileOutputStream(cacheFile);
                byte[] jsonDataBin = jsonData.getBytes(strings[12]);
                cacheOutputStream.write(jsonDataBin, 0, jsonDataBin.length);
                cacheOutputStream.flush();
                success = true;
            } catch (IOException e) {
                success = false;
            } finally {
                if (cacheOutputStream != null) {
                    try {
                        cacheOutputStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
            return success;
        } finally {
            // Restores the caller's StrictMode policy on every path, including the early return
            // from the close failure.
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Disk writes are allowed only around the delete; a missing file is not reported.
     */
    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public synchronized boolean isUsable() {
        return !excluded && !enabled;
    }

    /**
     * A missing key or unparsable JSON yields an empty set; the parse error is logged instead of
     * thrown.
     */
    private synchronized Set<String> loadSet(final String key) {
        final boolean z = Apptimize.x;
        final Set<String> set = new HashSet<String>();

        final String jsonString = KeyValueStore.getInstance().getString(appContext, key, null);
        if (jsonString != null) {
            try {
                final JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    set.add(jsonArray.getString(i));
                    if (z) {
                        break;
                    }
                }
            }
            catch (JSONException e) {
                Logger.internalLogWithError(logTag, strings[2], e);
            }
        }

        return set;
    }

    private synchronized void saveString(final String key, final String value) {
        KeyValueStore.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing or non-array key gives an empty set; an entry that getString rejects is logged and
     * the remaining entries are kept.
     */
    private static Set<String> parseSet(JSONObject jsonObject, String key) {
        boolean z = Apptimize.x;
        Set<String> set = new HashSet<String>();
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    set.add(jsonArray.getString(i));
                }
                catch (JSONException e) {
                    Logger.internalLogWithError(logTag, strings[25], e);
                }
                if (z) {
                    break;
                }
            }
        }
        return set;
    }

    /**
     * The cached-config event goes out once, since cachedConfig is then cleared. Once a non-empty
     * cachedId is reported, the method returns unless Apptimize.x is set, so in that case the bare
     * device-state event is sent only for an excluded device without such an ID.
     */
    public void reportState(ParseContext parseContext) {
        if (cachedConfig != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            if (cachedConfig.getContents() != null && cachedConfig.getContents().length() > 0) {
                params.put(strings[9], cachedConfig.getContents());
            }
            parseContext.getReporter().reportEvent(Event.CACHED_CONFIG, params);
            cachedConfig = null;
        }
        if (cachedId != null && cachedId.length() != 0) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(strings[10], cachedId);
            parseContext.getReporter().reportEvent(Event.DEVICE_STATE, params);
            if (!Apptimize.x) {
                return;
            }
        }
        if (excluded) {
            parseContext.getReporter().reportBareEvent(Event.DEVICE_STATE);
        }
    }

    /**
     * Runs readConfig on each config-directory file whose name starts with one of three stored
     * prefixes, ignoring the results; a null listing, as listFiles returns for a missing or
     * unreadable directory, is skipped.
     */
    public static void processOldFiles(Context context, ParseContext parseContext) {
        boolean z = Apptimize.x;
        File[] files = ConfigFiles.getDirectory(context).listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.getName().startsWith(strings[40]) ||
                        f.getName().startsWith(strings[39]) ||
                        f.getName().startsWith(strings[41])) {
                    ConfigFiles.readConfig(context,
                            parseContext,
                            f.getName());
                }
                if (z) {
                    break;
                }
            }
        }
    }

    /**
     * Filled once by the static initializer; log text, store keys, file names and charsets
     * throughout the class are looked up here by index.
     */
    private static final String[] strings = new String[42];
    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    // Applies the repeating five-value XOR key to an encoded string.
    private static String decode(String encoded) {
        char[] key_chars = encoded.toCharArray();
        for (int c = 0; c < key_chars.length; c++) {
            switch (c % 5) {
                case 0:
                    key_chars[c] = (char) (key_chars[c] ^ 31);
                    break;
                case 1:
                    key_chars[c] = (char) (key_chars[c] ^ 86);
                    break;
                case 2:
                    key_chars[c] = (char) (key_chars[c] ^ 126);
                    break;
                case 3:
                    key_chars[c] = (char) (key_chars[c] ^ 36);
                    break;
                default:
                    key_chars[c] = (char) (key_chars[c] ^ 68);
            }
        }
        // Interning makes equal decoded strings share one instance.
        return new String(key_chars).intern();
    }
}
