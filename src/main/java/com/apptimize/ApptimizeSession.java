/*
 * Wraps a session core, an event dispatcher, a settings source and two databases, and exposes them
 * to the app. Many instance methods forward straight to the core, while the attribute and
 * custom-value setters also ask the dispatcher to resend experiment keys. runTest looks up a
 * test's variation in the core and hands it to runTestMethod, which finds a no-argument method on
 * the test object by reflection, records participation and invokes it, falling back to the test's
 * baseline in cases such as a missing method. The static helpers check and read startup Properties
 * against a fixed set of names and three lookup maps. initialize sweeps both databases' event
 * tables before other stores are set up.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

// Holds global state for an Apptimize instance.
public class ApptimizeSession
{
    // Encoded string table, decoded once when the class is loaded.
    private static final String[] strings;

    static {
        // Each entry is a literal passed through prepare and then decode; code below reads entries
        // only by index, so reordering this array changes which text each message and property
        // lookup gets.
        strings = new String[] {
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare(""))
        };
    }

    /**
     * Tag given to every Logger call in this class; getSimpleName yields the class name without
     * its package.
     */
    private static final String logTag = ApptimizeSession.class.getSimpleName();

    /**
     * Target of most session operations; runTest also passes it to runTestMethod so participation
     * can be recorded.
     */
    private final SessionCore mCore;
    private final Context mContext;
    private final ApptimizeOptions mOptions;
    private final boolean mIsEnabled;
    /**
     * Supplies settings for getConfig and the metrics that getVariable records on a mismatch, and
     * goes to SdkStateCache during initialize.
     */
    private final ParseContext mConfigMgr;
    /**
     * Both databases are held here only so initialize can sweep their event tables.
     */
    private final DatabaseHolder mPrimaryDatabase;
    private final DatabaseHolder mSecondaryDatabase;
    private final String mAppKey;
    private final Properties mProperties;
    /**
     * Read through getTracker; the setters that call sendExperimentKeys check it for null first.
     */
    private final EventDispatcher mTracker;

    /**
     * Stores each argument as given, with no null or range checks.
     */
    public ApptimizeSession(SessionCore core,
            EventDispatcher tracker,
            ParseContext configMgr,
            Context context,
            String appKey,
            DatabaseHolder primaryDatabase,
            DatabaseHolder secondaryDatabase,
            ApptimizeOptions options,
            Properties properties,
            boolean isEnabled)
    {
        mCore = core;
        mTracker = tracker;
        mConfigMgr = configMgr;
        mContext = context;
        mAppKey = appKey;
        mPrimaryDatabase = primaryDatabase;
        mSecondaryDatabase = secondaryDatabase;
        mOptions = options;
        mProperties = properties;
        mIsEnabled = isEnabled;
    }

    /**
     * Returns a RuntimeException for the caller to handle, or null when the test ran or fell back
     * to baseline; a RuntimeException raised in the body, even one from baseline(), is returned
     * rather than thrown. A null testPath means no variation was found, so a default method name
     * is used and no participation is recorded.
     */
    public static RuntimeException runTestMethod(final ApptimizeTest apptimizeTest, StringNode testPath, String testName, SessionCore core)
    {
        // Default method name, used as is when testPath is null.
        String methodName = strings[25];
        try {
            if (testPath != null) {
                // A variation node's value names the method to call on the test object.
                methodName = testPath.getValue();
            }

            Method method = null;

            try {
                // getMethod finds only public methods, inherited ones included, and here only
                // those taking no parameters.
                method = apptimizeTest.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // Retry with an alternative spelling of the method name.
                String oldMethodName = methodName;
                // Only one rewrite is tried; a name matching neither check skips the retry and
                // goes straight to baseline.
                if (methodName.contains(strings[34])) {
                    methodName = methodName.replace(strings[30], strings[33]);
                } else if (methodName.contains(strings[20])) {
                    methodName = methodName.replace(strings[17], strings[15]);
                    oldMethodName = methodName;
                } else {
                    methodName = null;
                }
                if (methodName != null) {
                    try {
                        method = apptimizeTest.getClass().getMethod(methodName);
                    } catch (NoSuchMethodException retryException) {
                        method = null;
                    }
                }
                // Nothing callable was found even after the retry, so the test runs its baseline
                // and null is returned.
                if (method == null) {
                    Logger.warn(logTag, strings[19] + oldMethodName + strings[26] + testName + strings[27]);
                    methodName = strings[35];
                    // Set the baseline
                    apptimizeTest.baseline();
                    return null;
                }
            }

            if (testPath != null) {
                // Logged only for a real variation, not for the default method.
                Logger.debug(logTag, strings[10] + testName + strings[23] + methodName + strings[9]);
            }

            // Only methods whose declared exception types are all RuntimeException subclasses are
            // invoked; any other declared type, such as IOException or an Error, sends the test to
            // baseline.
            for (final Class<?> clazz: method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(clazz)) {
                    Logger.warn(logTag, strings[11] + methodName + strings[14] + testName + strings[13]);
                    methodName = strings[32];
                    apptimizeTest.baseline();
                    return null;
                }
            }

            // Participation is recorded before the method runs, so it stands even if the method
            // then throws; the key joins a fixed prefix, a null middle part and the test name.
            if ((testPath != null) && (core != null)) {
                core.recordParticipation(ConfigNode.joinKey(strings[24], null, testName));
            }

            try {
                // An app's test is often an anonymous class, whose public methods reflection can't reach otherwise.
                method.setAccessible(true);
                method.invoke(apptimizeTest);
            } catch (IllegalAccessException e) {
                String invocationAccessErrorMsg = strings[31] + methodName + strings[18] + testName + strings[38];
                Logger.error(logTag, invocationAccessErrorMsg, e);
                methodName = strings[22];
                apptimizeTest.baseline();
                return null;
            } catch (InvocationTargetException e) {
                String invocationTargetErrorMsg = "";
                if (e.getCause() instanceof RuntimeException) {
                    invocationTargetErrorMsg = strings[40] + methodName + strings[37] + testName + strings[12];
                    Logger.error(logTag, invocationTargetErrorMsg, e);
                    return (RuntimeException)e.getCause();
                } else {
                    invocationTargetErrorMsg = strings[29] + methodName + strings[16] + testName + strings[28];
                    Logger.error(logTag, invocationTargetErrorMsg, e);
                }
                // bail out if we couldn't invoke the method.
                return null;
            }
        } catch (RuntimeException e) {
            String methodTriesToThrowErrorMsg = strings[21] + methodName + strings[39] + testName + strings[36];
            Logger.error(logTag, methodTriesToThrowErrorMsg, e);
            return e;
        }
        return null;
    }

    /**
     * Looks up the variation stored for testName; a missing entry or one that is not a StringNode
     * leaves node null, so runTestMethod uses its default method and records no participation.
     */
    public RuntimeException runTest(String testName, ApptimizeTest apptimizeTest)
    {
        StringNode node = null;
        try {
            String key = ConfigNode.joinKey(strings[5], null, testName);
            FlaggedValue variationValue = mCore.getFlaggedValue(key);
            if (variationValue == null) {
                Logger.info(logTag, strings[0] + testName + strings[2]);
            } else if (!(variationValue instanceof StringNode)) {
                String msg = strings[3] + testName + strings[1];
                Logger.debug(logTag, msg);
            } else {
                node = (StringNode)variationValue;
            }
        } catch (Exception e) {
            String testInfoErrorStr = strings[4];
            Logger.critical(logTag, testInfoErrorStr, e);
            try {
                apptimizeTest.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                return baselineException;
            }
        }

        return runTestMethod(apptimizeTest, node, testName, mCore);
    }

    public SessionCore getCore()
    {
        return mCore;
    }

    public EventDispatcher getTracker()
    {
        return mTracker;
    }

    public Settings getConfig()
    {
        // Settings are fetched from the config source on each call, not cached here.
        return mConfigMgr.getSettings();
    }

    public void setUserAttribute(String attribute)
    {
        mCore.setUserAttribute(attribute);
    }

    public void setNumericAttribute(String attribute, double value)
    {
        mCore.setNumericAttribute(attribute, value);
    }

    public void recordNumericEvent(String key, double value)
    {
        mCore.recordNumericEvent(key, value);
    }

    public void trackEvent(String eventName, EventType type, Map<String, Object> metadata)
    {
        // Copying into a new HashMap means later puts or removes on the caller's map don't reach
        // the core; a null map makes this constructor throw NullPointerException.
        HashMap<String, Object> mdCopy =  new HashMap<String, Object>(metadata);
        mCore.trackEvent(eventName, type, mdCopy);
    }

    /**
     * Returns the configured payload, or the variable's default when the key is absent, the stored
     * type name differs from the variable's type, or a required extra key does not match. Each
     * mismatch is logged and counted as VARIABLE_MISMATCH, while an absent key is only logged.
     * Participation is recorded once every check passes, even when the value is disabled and the
     * default comes back.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariable(ApptimizeVar<T> var)
    {
        // The default is read before any lookup so every early return can use it.
        T defaultVal = (T) VariableAccessor.getValue(var);
        String key = VariableAccessor.getKey(var);

        FlaggedValue v = mCore.getFlaggedValue(key);
        if (v == null) {
            Logger.info(logTag, strings[63] + ConfigNode.formatKeyName(key) + strings[56]);
            return defaultVal;
        }

        if (!v.getTypeName().equals(VariableAccessor.getType(var))) {
            Logger.warn(logTag, strings[58] + ConfigNode.formatKeyName(key) + strings[62] + v.getTypeName() + strings[54]);
            mConfigMgr.getMetrics().record(Event.VARIABLE_MISMATCH);
            return defaultVal;
        }

        String requiredKey = VariableAccessor.getExtra(var);
        // A non-null extra requires the stored value to be a KeyedValue whose string value equals
        // it; any other value type is rejected.
        if (requiredKey != null) {
            if (v instanceof KeyedValue) {
                String sval = ((KeyedValue)v).getValue();
                if (!requiredKey.equals(sval)) {
                    Logger.warn(logTag, strings[53] + ConfigNode.formatKeyName(key) + strings[64] + sval + strings[61]);
                    mConfigMgr.getMetrics().record(Event.VARIABLE_MISMATCH);
                    return defaultVal;
                }
            } else {
                Logger.warn(logTag, strings[60] + ConfigNode.formatKeyName(key) + strings[55]);
                mConfigMgr.getMetrics().record(Event.VARIABLE_MISMATCH);
                return defaultVal;
            }
        }

        mCore.recordParticipation(key);

        T val;
        if (v.isEnabled()) {
            val = var.cast(v.getPayload());
        } else {
            val = defaultVal;
        }

        // Concatenating with an empty string turns a null value into the text null instead of
        // throwing.
        String logVal = val + "";
        Logger.debug(logTag, strings[57] + ConfigNode.formatKeyName(key) + strings[59] + logVal + "");

        return val;
    }

    /**
     * Updates the core first, then has the dispatcher resend experiment keys; a null dispatcher
     * skips the send.
     */
    public void setAttributes(Map<String, Object> attributes)
    {
        mCore.setAttributes(attributes);
        EventDispatcher tracker = getTracker();
        if (tracker != null) {
            tracker.sendExperimentKeys();
        }
    }

    /**
     * Same update-then-resend order as setAttributes.
     */
    public void setCustomValue(ValueScope scope, String key, Object value)
    {
        mCore.setCustomValue(scope, key, value);
        EventDispatcher tracker = getTracker();
        if (tracker != null) {
            tracker.sendExperimentKeys();
        }
    }

    public void setCustomValues(ValueScope scope, Map<String, Object> values)
    {
        mCore.setCustomValues(scope, values);
        EventDispatcher tracker = getTracker();
        if (tracker != null) {
            tracker.sendExperimentKeys();
        }
    }

    public void clearCustomValues(ValueScope scope)
    {
        mCore.clearCustomValues(scope);
        EventDispatcher tracker = getTracker();
        if (tracker != null) {
            tracker.sendExperimentKeys();
        }
    }

    public Map<String, Object> getCustomValues(ValueScope scope)
    {
        return mCore.getCustomValues(scope);
    }

    public Object getStoredValue(String key)
    {
        // Shorthand for the DEFAULT scope.
        return getStoredValueFor(ValueScope.DEFAULT, key);
    }

    public Object getStoredValueFor(ValueScope scope, String key)
    {
        return mCore.getStoredValue(scope, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return mCore.getTestInfos();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos()
    {
        return mCore.getInstantUpdateInfos();
    }

    public Map<Long, Map<String, Object>> getEventsByTime()
    {
        return mCore.getEventsByTime();
    }

    public void setUserIdentifier(String identifier)
    {
        // A null identifier is logged with placeholder text rather than the word null.
        TraceWriter.logInfo(strings[67] + (identifier == null ? strings[66] : identifier));

        // The identifier is stored against the context before the core is told of it.
        DeviceAppUtils.setStoredIdentifier(mContext, identifier);
        mCore.setUserIdentifier(identifier);
    }

    public String getServerKey()
    {
        return mCore.getServerKey();
    }

    public String getEnvironment()
    {
        return mCore.getEnvironment();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener l)
    {
        mCore.addExperimentRunListener(l);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener l)
    {
        mCore.addTestRunListener(l);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener l)
    {
        mCore.addEnrollmentListener(l);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener l)
    {
        mCore.addExperimentsProcessedListener(l);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener l)
    {
        mCore.removeExperimentsProcessedListener(l);
    }

    // Property names accepted by validateProperties()
    static final Set<String> allowedKeys;

    static {
        Set<String> keySet = new HashSet<String>();
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        keySet.add(decode(prepare("")));
        // Filled once and then wrapped unmodifiable, so no caller can add allowed names later.
        allowedKeys = Collections.unmodifiableSet(keySet);
    }

    // Lookup tables used by resolveAppKey, resolveChannel and resolveRegion
    static final Map<String,String> environmentMap;
    static final Map<String,String> channelMap;
    static final Map<String,String> sourceMap;

    static {
        // One scratch variable is reused: each map is filled, wrapped and assigned before a fresh
        // HashMap replaces it, so the three wrappers never share a backing map.
        Map<String,String> map;

        map = new HashMap<String,String>();
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        environmentMap = Collections.unmodifiableMap(map);

        map = new HashMap<String,String>();
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        channelMap = Collections.unmodifiableMap(map);

        map = new HashMap<String,String>();
        map.put(decode(prepare("")), decode(prepare("")));
        map.put(decode(prepare("")), decode(prepare("")));
        sourceMap = Collections.unmodifiableMap(map);
    }

    /**
     * Built with the same prepare-then-decode steps as the string table.
     */
    public static String idKey = decode(prepare(""));

    // Helper function: check that every property has a value and an allowed name,
    // and trim the values in place.
    // Throws an exception if any errors are found.
    public static void validateProperties(Properties properties)
    {
        // propertyNames also lists names from the Properties' defaults, so a default entry with a
        // name not in allowedKeys fails as well.
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            // Properties.propertyNames throws ClassCastException if any key is not a String.
            String key = (String) names.nextElement();
            String value = properties.getProperty(key);
            // The first bad entry stops the loop, so entries seen before it may already be trimmed
            // while later ones are left as they were.
            if (value == null || !allowedKeys.contains(key)) {
                throw new InvalidPropertyException(strings[65] + key);
            }
            // Replaces the value with its trimmed form, for example "  5000 " becomes "5000".
            properties.setProperty(key, value.trim());
        }
    }

    // Helper function: return the app key, either given directly or looked up
    // in environmentMap.
    // Throws an exception if any errors are found.
    public static String resolveAppKey(Properties properties)
    {
        // When the direct property is present its value is returned without mapping; otherwise the
        // environment-style property goes through environmentMap, and null comes back when that is
        // absent too.
        if (properties.containsKey(strings[6])) {
            return properties.getProperty(strings[7]);
        }

        return lookupMappedValue(properties, strings[8], environmentMap);
    }

    // Helper function: return the channel value, either given directly or looked up
    // in channelMap.
    // Throws an exception if any errors are found.
    public static String resolveChannel(Properties properties)
    {
        // Same precedence as resolveAppKey, with channelMap as the lookup.
        if (properties.containsKey(strings[47])) {
            return properties.getProperty(strings[48]);
        }

        return lookupMappedValue(properties, strings[46], channelMap);
    }

    // Helper function: return the region value, either given directly or looked up
    // in sourceMap.
    // Throws an exception if any errors are found.
    public static String resolveRegion(Properties properties)
    {
        // Same precedence as resolveAppKey, with sourceMap as the lookup.
        if (properties.containsKey(strings[44])) {
            return properties.getProperty(strings[42]);
        }

        return lookupMappedValue(properties, strings[43], sourceMap);
    }

    /**
     * Returns null when the property is absent, the mapped value when its value is a key of map,
     * and otherwise throws InvalidPropertyException naming the property and value; matching is
     * exact, so a value differing only in case or surrounding spaces is rejected unless
     * validateProperties trimmed it first.
     */
    private static String lookupMappedValue(Properties properties, String key, Map<String,String> map)
    {
        if (!properties.containsKey(key)) {
            return null;
        }

        String property = properties.getProperty(key);
        if (!map.containsKey(property)) {
            throw new InvalidPropertyException(strings[70] + key + strings[69] + property);
        }
        return map.get(property);
    }

    // Helper function: check the provided properties and return the poll interval, in milliseconds.
    // Will return null if no value is provided, in which case the default value should be used.
    // Values below 3000 ms are raised to 3000 ms; a value that cannot be parsed throws an exception.
    public static Long getPollIntervalMs(Properties properties)
    {
        // The interval is read only when a channel resolves: with no channel property this returns
        // null even if an interval is set, and an unmapped channel value throws from
        // resolveChannel.
        if (resolveChannel(properties) == null) {
            return null;
        }

        String pollIntervalString = properties.getProperty(strings[71]);
        if (pollIntervalString != null) {
            try {
                // parseLong accepts only an optional sign and decimal digits within long range;
                // text such as 5s or 1.5 throws NumberFormatException, which becomes
                // InvalidPropertyException.
                Long ret = Long.parseLong(pollIntervalString);
                if (ret == null) {
                    return null;
                }
                // Floor of 3000 ms: 500 becomes 3000 with a notice logged, a negative value is
                // raised the same way, while 3000 and 60000 pass unchanged.
                if (ret < 3000L) {
                    ret = 3000L;
                    Logger.notice(logTag, strings[73]);
                }
                return ret;
            } catch (NumberFormatException e) {
                throw new InvalidPropertyException(strings[72]);
            }
        }
        return null;
    }

    // Helper function: check the provided properties and return the sync interval, in milliseconds.
    // Will return null if no value is provided, in which case the default value should be used.
    // Values below 3000 ms are raised to 3000 ms; a value that cannot be parsed throws an exception.
    public static Long getSyncIntervalMs(Properties properties)
    {
        // Same channel gate as getPollIntervalMs.
        if (resolveChannel(properties) == null) {
            return null;
        }

        String syncIntervalString = properties.getProperty(strings[51]);
        if (syncIntervalString != null) {
            try {
                Long ret = Long.parseLong(syncIntervalString);
                if (ret == null) {
                    return null;
                }
                // Same 3000 ms floor: 0 or -1 becomes 3000 with a notice.
                if (ret < 3000L) {
                    ret = 3000L;
                    Logger.notice(logTag, strings[52]);
                }
                return ret;
            } catch (NumberFormatException e) {
                throw new InvalidPropertyException(strings[50]);
            }
        }
        return null;
    }

    // Helper function: check specified property value, return it as a Boolean.
    // A null value is accepted and returned as null, not an exception.
    public static Boolean getOptionalBoolean(Properties properties)
    {
        // parseBoolean gives true only for "true" in any letter case, so a value such as yes or 1
        // yields false, not null; only an absent property gives null.
        String apptimizeVal = properties.getProperty(strings[45]);
        if (apptimizeVal != null) {
            return Boolean.parseBoolean(apptimizeVal);
        } else {
            return null;
        }
    }

    // Helper function: retrieve raw property value.
    public static String getRawValue(Properties properties)
    {
        return properties.getProperty(strings[41]);
    }

    // Helper function: check specified value. If it is undefined, return a standard
    // default value.
    public static boolean isFeatureEnabled(Properties properties)
    {
        // Absent means false; a present value follows parseBoolean, so TRUE gives true and on
        // gives false.
        String featureVal = properties.getProperty(strings[49]);
        if (featureVal != null) {
            return Boolean.parseBoolean(featureVal);
        } else {
            return false;
        }
    }

    // Helper function: check specified value. If it is undefined, return a standard
    // default value.
    public static boolean isLoggingEnabled(Properties properties)
    {
        // Same absent-means-false rule as isFeatureEnabled.
        String loggingVal = properties.getProperty(strings[68]);
        if (loggingVal != null) {
            return Boolean.parseBoolean(loggingVal);
        } else {
            return false;
        }
    }

    public void initialize()
    {
        // Runs the static setup with this session's own databases, context and settings source.
        initializeSdk(mPrimaryDatabase, mSecondaryDatabase, mContext, mConfigMgr);
    }

    /**
     * The sweep runs first, and an exception from it stops the later steps, since nothing here
     * catches it.
     */
    public static void initializeSdk(
            DatabaseHolder primaryDatabase,
            DatabaseHolder secondaryDatabase,
            Context context,
            ParseContext configMgr)
    {
        // Finish the pending database work synchronously first.
        drainExecutors( primaryDatabase, secondaryDatabase );

        // Remaining initializations
        KeyValueStore.getInstance().init(context);
        SdkStateCache.processOldFiles(context, configMgr);

        ImageCache imageCache = ImageCache.getInstance(context);
        // The image cache for this context is fetched first because DeviceIds is initialised with
        // it.
        DeviceIds.init(imageCache);
    }

    /**
     * Sweeps the primary events table, then the secondary; if the primary sweep throws, the
     * secondary is not swept, but the finally block still restores the thread policy.
     */
    public static void drainExecutors( DatabaseHolder primaryDbExecutor, DatabaseHolder secondaryDbExecutor )
    {
        // Disk writes are allowed on this thread while both databases are swept.
        StrictMode.ThreadPolicy original = StrictMode.allowThreadDiskWrites();
        try {
            EventsTable eventsTable = primaryDbExecutor.getEventsTable();
            eventsTable.sweep();

            eventsTable = secondaryDbExecutor.getEventsTable();
            eventsTable.sweep();
        }
        finally {
            StrictMode.setThreadPolicy(original);
        }
    }

    public Context getContext()
    {
        return mContext;
    }

    public String getAppKey()
    {
        return mAppKey;
    }

    public ApptimizeOptions getOptions() {
        return mOptions;
    }

    public Properties getProperties() { return mProperties; }

    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    public RuntimeException runTestByName(ApptimizeTest apptimizeTest, String testName, String methodName) {
        // Wrapping testName and methodName in a new StringNode sends runTestMethod down its
        // non-null path, where the method name comes from the node's value and participation may
        // be recorded, skipping the core lookup that runTest does.
        StringNode testPath = new StringNode(testName, methodName, false, null, null);
        return runTestMethod(apptimizeTest, testPath, testName, mCore);
    }

    // First step of decoding a string-table entry: a single character gets an extra mask.
    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // Only arrays of length exactly one are changed; longer input is returned as toCharArray
        // made it.
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    // Second step of decoding a string-table entry: each character is masked by its position.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five positions: index 0 uses 101, index 1 uses 14, index 7
            // uses 86 since 7 % 5 is 2, and index 9 uses 109 through the default branch.
            switch (i % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 109;
                    break;
            }
            // XOR is its own inverse, so applying the same mask twice restores a character; the
            // array is changed in place.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the shared canonical instance, so equal decoded strings end up as the
        // same object.
        return new String(chars).intern();
    }
}
