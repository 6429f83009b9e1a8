/*
 * Gathers facts about the running Android app and device for the rest of the SDK: install and
 * version state, debuggability, the foreground activity, CPU ABI, clipboard text, process names
 * and thread tagging. Text such as log messages, storage keys and JSON field names comes from a
 * string table built once when the class loads, so every member reads it by index. Version,
 * debuggable and ABI answers are computed on first request and cached in static fields for later
 * calls. Stored values go through the KeyValueStore singleton, and writes or slow loads are handed
 * to it with submit.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAppUtils
{
    // String table, decoded once when the class loads
    private static final String[] strings = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    });

    /**
     * Returns a new array of the same length and leaves the input untouched; an empty input string
     * yields an empty output string.
     */
    private static String[] decodeAll(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int key;
                // The key cycles by character position with period five, so positions 0, 5 and 10
                // share a key, and position 7 uses the key for 7 % 5 = 2.
                switch (j % 5)
                {
                    case 0:
                        key = 30;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 80;
                        break;
                }
                // XOR with the same key is its own inverse, so applying this twice restores the
                // input.
                chars[j] = (char)(chars[j] ^ key);
            }
            // Interning lets identical entries share one String instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    @NonNull
    public static final String logTag = DeviceAppUtils.class.getSimpleName();

    /**
     * Null means checkVersion has not run yet; after it runs this is never null again.
     */
    @Nullable
    private static Boolean isFirstRun = null;

    @Nullable
    private static Boolean versionChanged = null;

    /**
     * Compared against a certificate subject's tokens in checkDebuggable; all three entries must
     * be present for a match.
     */
    @NonNull
    private static final Set<String> expectedCertTokens = new HashSet<>(Arrays.asList(strings[52], strings[51], strings[53]));

    @Nullable
    @SuppressLint("InlinedApi")
    public static String getOrLoadStoredValue(@NonNull Context context, @Nullable ParseContext mainApptimizeContext)
    {
        // The application context is used so the store is not tied to a short-lived activity.
        Context appContext = context.getApplicationContext();
        AtomicReference storedValue = new AtomicReference(null);
        storedValue.set(KeyValueStore.getInstance().getString(appContext, strings[37], null));
        // On a cache miss the load is handed to the store's executor with the same reference, so
        // this call returns whatever the reference holds once submit has returned.
        if (storedValue.get() == null) {
            KeyValueStore.getInstance().submit(appContext, new StoredValueLoader(storedValue));
        }
        return (String)storedValue.get();
    }

    public static boolean isFirstRun(@NonNull Context context, @Nullable ParseContext mainApptimizeContext)
    {
        // Lazy and not synchronized; the first call from any thread triggers checkVersion, which
        // sets both cached flags at once.
        if (isFirstRun == null) {
            checkVersion(context, mainApptimizeContext);
        }
        return isFirstRun;
    }

    public static boolean hasVersionChanged(@NonNull Context context, @Nullable ParseContext mainApptimizeContext)
    {
        if (versionChanged == null) {
            checkVersion(context, mainApptimizeContext);
        }
        return versionChanged;
    }

    private static void checkVersion(@NonNull Context context, @Nullable ParseContext mainApptimizeContext)
    {
        // Both flags are set to false before any lookup, so a failed package lookup still leaves
        // non-null values and checkVersion is not retried on later calls.
        isFirstRun = Boolean.valueOf(false);
        versionChanged = Boolean.valueOf(false);
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(logTag, strings[4], e);
            return;
        }
        // Combines name and code, e.g. versionName "1.2" and versionCode 12 give "1.2 12", so a
        // change in either one counts as a new version.
        String version = packageInfo.versionName + " " + packageInfo.versionCode;
        String storedVersion = KeyValueStore.getInstance().getString(context, strings[6], null);
        // A missing stored version means nothing was recorded yet, which marks a first run and
        // also sets versionChanged.
        isFirstRun = Boolean.valueOf(storedVersion == null);
        if ((storedVersion == null) || (!version.equals(storedVersion)))
        {
            versionChanged = Boolean.valueOf(true);
            KeyValueStore.getInstance().putString(context, strings[5], version);
        }
    }

    @Nullable
    public static String readStoredIdentifier(@NonNull Context context)
    {
        return KeyValueStore.getInstance().getString(context, strings[10], null);
    }

    public static void setStoredIdentifier(@NonNull Context context, @Nullable String id)
    {
        // The write is handed to the store's executor rather than done on the calling thread; a
        // null id is passed through unchanged.
        KeyValueStore.getInstance().submit(context, new StoredValueWriter(id));
    }

    public static boolean isOnMainThread()
    {
        // Compares looper identity; a thread without a looper gets null from myLooper and so
        // returns false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(@NonNull Context context)
    {
        Activity activity = getCurrentActivity(context);
        return (activity != null) && (activity.hasWindowFocus());
    }

    @Nullable
    public static Activity getCurrentActivity(@NonNull Context context)
    {
        boolean flowFlag = Apptimize.flowFlag;
        // Cheap checks come first: the context itself, then one level of wrapping, before falling
        // back to reflection.
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if ((context instanceof ContextWrapper))
        {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity)baseContext;
            }
        }
        // Reflection runs only if beginReflectionAccess allows it, and the finally block pairs
        // every granted begin with one endReflectionAccess on every return path.
        if (Constants.beginReflectionAccess()) {
            try
            {
                Class threadClass = Class.forName(strings[19]);
                // A static no-argument method on the looked-up class supplies the instance whose
                // activity map is read next.
                Object thread = threadClass.getMethod(strings[23], new Class[0]).invoke(null, new Object[0]);
                Field activitiesField = threadClass.getDeclaredField(strings[20]);
                activitiesField.setAccessible(true);
                Object activities = activitiesField.get(thread);
                if (activities == null) {
                    return null;
                }
                Iterator records = ((Map)activities).values().iterator();
                // Returns the activity of the first record whose flag field reads false; if every
                // record's flag is true, the result is null.
                while (records.hasNext())
                {
                    Object record = records.next();
                    Class recordClass = record.getClass();
                    Field pausedField = recordClass.getDeclaredField(strings[16]);
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(record))
                    {
                        Field activityField = recordClass.getDeclaredField(strings[25]);
                        activityField.setAccessible(true);
                        return (Activity)activityField.get(record);
                    }
                    if (flowFlag) {
                        break;
                    }
                }
                return null;
            }
            catch (ClassNotFoundException e)
            {
                Logger.warn(logTag, strings[24], e);
                return null;
            }
            catch (IllegalAccessException e)
            {
                Logger.warn(logTag, strings[17], e);
                return null;
            }
            catch (InvocationTargetException e)
            {
                Logger.warn(logTag, strings[18], e);
                return null;
            }
            catch (NoSuchFieldException e)
            {
                Logger.warn(logTag, strings[14], e);
                return null;
            }
            catch (NoSuchMethodException e)
            {
                Logger.warn(logTag, strings[13], e);
                return null;
            }
            catch (ClassCastException e)
            {
                Logger.warn(logTag, strings[22], e);
                return null;
            }
            catch (NullPointerException e)
            {
                Logger.warn(logTag, strings[21], e);
                return null;
            }
            catch (Exception e)
            {
                Logger.warn(logTag, strings[15], e);
                return null;
            }
            finally
            {
                Constants.endReflectionAccess();
            }
        }
        return null;
    }

    /**
     * Synchronized so concurrent first calls compute the answer once; the result is cached in
     * debuggable for the life of the process.
     */
    public static synchronized boolean isDebuggable(@NonNull Context context, @Nullable ParseContext mainApptimizeContext)
    {
        if (debuggable == null) {
            debuggable = Boolean.valueOf(checkDebuggable(context, mainApptimizeContext));
        }
        return debuggable.booleanValue();
    }

    @TargetApi(8)
    private static boolean checkDebuggable(@NonNull Context context, @Nullable ParseContext mainApptimizeContext)
    {
        boolean flowFlag = Apptimize.flowFlag;
        int flags = context.getApplicationInfo().flags;

        // The manifest debuggable flag alone is enough; certificate inspection only runs when it
        // is clear.
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.severe(logTag, strings[29], e);
            return false;
        }

        CertificateFactory certFactory;
        try
        {
            certFactory = CertificateFactory.getInstance(strings[28]);
        }
        catch (CertificateException e)
        {
            Logger.severe(logTag, strings[30], e);
            return false;
        }

        // Each signing certificate is parsed and its subject name split into a token set, and the
        // result is true as soon as one set contains every expected token.
        for (Signature signature : packageInfo.signatures)
        {
            try
            {
                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                String principalTokens = cert.getSubjectX500Principal().getName();
                Set<String> certTokens = new HashSet<>(Arrays.asList(principalTokens.split("")));

                if (certTokens.containsAll(expectedCertTokens)) {
                    return true;
                }
                else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && mainApptimizeContext != null) {
                    mainApptimizeContext.getEventTracker().track(Event.UNMATCHED_CERTIFICATE, new CertificatePayload(cert));
                }
            }
            catch (CertificateException e)
            {
                Logger.info(logTag, strings[27], e);
            }

            if (flowFlag) break;
        }

        return false;
    }

    @NonNull
    public static String getDeviceNameOrDefault(@NonNull ApptimizeOptions options, @NonNull String uniqueId)
    {
        // A configured device name wins; otherwise the model is joined with the first six
        // characters of uniqueId, e.g. model "X1" and id "a1b2c3d4" give "X1 a1b2c3". uniqueId
        // needs at least six characters or substring throws.
        if (options.getDeviceName() != null)
        {
            return options.getDeviceName();
        }
        else
        {
            return Build.MODEL + " " + uniqueId.substring(0, 6);
        }
    }

    @NonNull
    public static JSONObject buildDeviceInfoJson(@NonNull Context context, boolean isAppInDeveloperMode) throws JSONException
    {
        // Holds five entries: two fixed values from the string table, the OS release, the
        // developer-mode flag and the app version name.
        JSONObject deviceInfo = new JSONObject();

        deviceInfo.put(strings[42], strings[38]);
        deviceInfo.put(strings[43], strings[44]);
        deviceInfo.put(strings[40], Build.VERSION.RELEASE);
        deviceInfo.put(strings[39], isAppInDeveloperMode);
        deviceInfo.put(strings[41], getAppVersionName(context));
        return deviceInfo;
    }

    private static String cachedCpuAbi = null;

    @NonNull
    public static String getCpuAbi()
    {
        // Not synchronized, but every caller computes the same value, so a race only repeats the
        // lookup.
        if (cachedCpuAbi != null) return cachedCpuAbi;
        // Below API 21 the single legacy ABI field is used; newer releases list ABIs in preference
        // order, and the first entry is taken.
        if (Build.VERSION.SDK_INT < 21)
        {
            cachedCpuAbi = Build.CPU_ABI;
            if (!Apptimize.flowFlag) return cachedCpuAbi;
        }
        cachedCpuAbi = Build.SUPPORTED_ABIS[0];

        return cachedCpuAbi;
    }

    public static boolean matchesAbiPrefix()
    {
        String abi = getCpuAbi();
        // True only for an ABI with the given prefix that is not the excluded exact value and is
        // not an alternate ABI.
        return abi.startsWith(strings[12]) && !abi.equals(strings[11]) && !matchesAlternateAbi();
    }

    public static boolean matchesAlternateAbi()
    {
        String abi = getCpuAbi();
        return abi.equals(strings[1]) || abi.startsWith(strings[0]);
    }

    public static boolean isAbiVariant()
    {
        String abi = getCpuAbi();
        return abi.endsWith(strings[31]);
    }

    public static boolean isPrimaryAbi()
    {
        String abi = getCpuAbi();
        return abi.equals(strings[45]);
    }

    @Nullable
    private static ClipData getClipboardData(@NonNull final Context context)
    {
        // On the main thread the clipboard is read directly; other threads delegate to
        // ClipboardThread and block until it finishes.
        if (isOnMainThread())
        {
            try
            {
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(strings[50]);
                if (clipboard == null)
                {
                    Logger.notice(logTag, strings[49]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            }
            catch (SecurityException e)
            {
                Logger.notice(logTag, strings[47]);
                return null;
            }
            catch (NullPointerException e)
            {
                return null;
            }
        }

        final AtomicReference<ClipData> clipboardDataRef = new AtomicReference<>(null);
        Thread getClipData = new ClipboardThread(context, clipboardDataRef);
        getClipData.start();
        try
        {
            getClipData.join();
        }
        catch (InterruptedException e)
        {
            Logger.verbose(logTag, strings[48]);
            Thread.currentThread().interrupt();
            return null;
        }

        return clipboardDataRef.get();
    }

    @Nullable
    public static String getClipboardText(@NonNull final Context context)
    {
        ClipData clipData = getClipboardData(context);

        // Only the first clip item is read, and an item without text gives null rather than an
        // empty string.
        if (clipData == null || clipData.getItemCount() == 0)
        {
            Logger.debug(logTag, strings[2]);
            return null;
        }
        final CharSequence text = clipData.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public static boolean isMainProcess(@NonNull Context context)
    {
        try
        {
            // Compares the process declared for the application with the name of the process this
            // code runs in; an empty current name never equals a real process name.
            String processName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName;
            return processName.equals(getCurrentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            Logger.trace(logTag, strings[46]);
        }
        return false;
    }

    public static boolean hasSeparateProcessActivities(@NonNull Context context)
    {
        boolean flowFlag = Apptimize.flowFlag;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activityInfo : packageInfo.activities)
            {
                // Any activity running under a process name other than the application's makes the
                // answer true.
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) return true;
                if (flowFlag) break;
            }
            return false;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Logger.trace(logTag, strings[3]);
        }
        // When package info cannot be read, the answer is true rather than false.
        return true;
    }

    @NonNull
    public static String getCurrentProcessName(@NonNull Context context)
    {
        boolean flowFlag = Apptimize.flowFlag;
        // Finds this process by matching its pid in the running-process list; a null list or no
        // match gives an empty string instead of null.
        ActivityManager manager = (ActivityManager)context.getSystemService(strings[7]);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        if (procInfos == null)
        {
            Logger.notice(logTag, strings[8]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos)
        {
            if (procInfo.pid == android.os.Process.myPid()) return procInfo.processName;
            if (flowFlag) break;
        }
        Logger.notice(logTag, strings[9]);
        return "";
    }

    @NonNull
    public static String getServiceProcessName(@NonNull Context context, @NonNull String serviceName)
    {
        boolean flowFlag = Apptimize.flowFlag;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null)
            {
                for (ServiceInfo serviceInfo : packageInfo.services)
                {
                    // Matches by exact service name; a service without a name is skipped.
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName))
                    {
                        return serviceInfo.processName;
                    }
                    if (flowFlag) break;
                }
            }
            // Reached when package info has no services or none matched, so the miss is logged
            // before falling through to the empty result.
            Logger.notice(logTag, strings[34] + serviceName + strings[32]);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Logger.trace(logTag, strings[33]);
        }
        return "";
    }

    @NonNull
    public static String getAppVersionName(@NonNull Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.error(logTag, strings[36], e);
            // Falls back to a fixed string from the table so the result stays non-null.
            return strings[35];
        }
    }

    @NonNull
    public static String getDeviceManufacturerModel()
    {
        String manufacturer = Build.MANUFACTURER;
        // Only the first letter is raised, e.g. "acme" with model "X1" gives "Acme X1"; an empty
        // manufacturer string would make charAt throw.
        if (Character.isLowerCase(manufacturer.charAt(0)))
        {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    @NonNull
    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isActivityExplicitlyEnabled(@Nullable Activity activity)
    {
        // Checks the annotation on the runtime class, so a subclass counts only if the annotation
        // is visible on it.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(@NonNull BaseRunnable runnable)
    {
        // The runnable is wrapped in a TaggedRunnable before it is posted to either target.
        TaggedRunnable runWithTaggedThread = new TaggedRunnable(runnable);
        // Without a main looper, and so without a handler, the work runs on the shared background
        // executor instead.
        if (mainHandler != null)
        {
            mainHandler.post(runWithTaggedThread);
            if (!Apptimize.flowFlag) {
                return;
            }
        }
        SharedExecutors.background.submit(runWithTaggedThread);
    }

    /**
     * Created when the class loads, bound to the main looper if one exists.
     */
    @Nullable
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    @Nullable
    private static Boolean debuggable = null;

    @Nullable
    @SuppressLint("WrongThread")
    public static File getExternalStorageFile()
    {
        // Disk writes are allowed for the lookup, and the caller's previous thread policy is
        // restored in finally even if the lookup throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            return new File(Environment.getExternalStorageDirectory(), strings[26]);
        }
        finally
        {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public static void setThreadStatsTag()
    {
        boolean flowFlag = Apptimize.flowFlag;
        // The thread id is narrowed to int, so large ids wrap around and can turn negative.
        int tag = (int)Thread.currentThread().getId();
        // Move the tag out of the range -256..-1
        while (tag >= -256 && tag <= -1)
        {
            // Adding 100 repeats until the tag leaves the range, e.g. -150 becomes -50 and then
            // 50.
            tag = tag + 100;
            if (flowFlag) break;
        }
        // Tags in that range are reserved by the platform for system use, which is why they are
        // moved first.
        TrafficStats.setThreadStatsTag(tag);
    }

    @NonNull
    public static String joinStrings(Collection<String> list, String delimiter)
    {
        boolean flowFlag = Apptimize.flowFlag;
        // Delimiters go only between items, so ["a","b"] with "," gives "a,b", and an empty
        // collection gives "".
        StringBuilder stringBuilder = new StringBuilder();
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            stringBuilder.append((String) iterator.next());
            if (iterator.hasNext()) {
                stringBuilder.append(delimiter);
            }
            if (flowFlag) break;
        }
        return stringBuilder.toString();
    }

    @Nullable
    public static Date toDate(Long msSinceEpoch)
    {
        // Always returns a new EpochDate built from the given millisecond count, with null as its
        // second argument.
        return new EpochDate(msSinceEpoch, null);
    }
}
