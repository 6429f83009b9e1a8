/*
 * Decides at construction whether a bootstrap task runs, and tracks its outcome. The full
 * constructor disables itself when a session feature flag, a debuggable app or a stored boolean
 * says so. Otherwise it reads clipboard text, and if that text's first twelve characters end the
 * config token, it submits a BootstrapTask to the shared background executor. finishInit later
 * waits for that task, and if refreshRequested is set, it disables itself and stores a flag
 * through resetState. Both public instance methods are synchronized, so they don't interleave.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkBootstrap {
    private static final String[] strings;
    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    // XOR-decodes an obfuscated string with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 7; break;
                case 1: key = 118; break;
                case 2: key = 21; break;
                case 3: key = 102; break;
                default: key = 21; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public static final String tag;
    /**
     * isInitialized treats a disabled instance as initialized.
     */
    private boolean disabled = false;
    /**
     * Set only when the constructor submits a BootstrapTask; finishInit clears it after waiting,
     * so the wait happens at most once per instance.
     */
    private Future<?> pendingTask = null;
    /**
     * Checked by finishInit after the task ends; when true, the instance disables itself and
     * resetState runs.
     */
    final AtomicBoolean refreshRequested = new AtomicBoolean(false);
    final String deviceHash;
    private final Context context;

    static {
        tag = SdkBootstrap.class.getSimpleName();
    }

    /**
     * Builds an instance with no context and no device hash, so only the disabled flag matters.
     */
    public SdkBootstrap(boolean disabled) {
        context = null;
        deviceHash = null;
        this.disabled = disabled;
    }

    public SdkBootstrap(Context context, ParseContext parseContext, String appKey,
                        String configDataToken, final ApplicationRunnableProvider applicationRunnableProvider, ApptimizeOptions options,
                        Properties properties) {
        this.context = context;
        if (!BuildConfig.sdkDisabled && !options.isDeveloperModeDisabled()) {
            if (ApptimizeSession.isFeatureEnabled(properties) || DeviceAppUtils.isDebuggable(context, parseContext) ||
                    (KeyValueStore.getInstance().getBoolean(context, strings[0], false))) {
                deviceHash = null;
                disabled = true;
                return;
            }
            deviceHash = DeviceAppUtils.getClipboardText(context);
            // For example, clipboard text "ABCDEFGHIJKLMN" gives the prefix "ABCDEFGHIJKL", and a
            // token ending in those twelve characters starts the task; text shorter than 12
            // characters is rejected before substring could throw.
            if (deviceHash != null && deviceHash.length() >= 12
                    && configDataToken != null && configDataToken.endsWith(deviceHash.substring(0, 12))) {
                pendingTask = SharedExecutors.background.submit(new BootstrapTask(this, applicationRunnableProvider, appKey));
            }

            return;
        }
        // Reached when the build flag or the developer-mode option rules bootstrap out; disabled
        // stays false on this path.
        deviceHash = null;
    }

    public synchronized boolean isInitialized() {
        // After finishInit clears pendingTask without disabling, this turns false again.
        return disabled || pendingTask != null;
    }

    public synchronized boolean finishInit() {
        if (pendingTask != null) {
            try {
                // Blocks the caller until the task ends; failures are only logged, so the refresh
                // check below still runs.
                pendingTask.get();
            } catch (InterruptedException e) {
                Logger.error(tag, strings[3], e);
            } catch (ExecutionException e) {
                Logger.error(tag, strings[1], e);
            }
            pendingTask = null;

            if (refreshRequested.get()) {
                disabled = true;
                resetState(this.context);
                // disabled was just set, so this path returns true and skips the info log.
                if (NamedValue.sequence == 0) return disabled;
            }
            Logger.info(tag, strings[2] + deviceHash);
        }
        return disabled;
    }

    public static void resetState(Context context) {
        // Static, so a caller can store the flag without an instance; it writes true under a fixed
        // key in KeyValueStore.
        KeyValueStore.getInstance().putBoolean(context, strings[5], true);
        Logger.debug(tag, strings[4]);
    }
}
