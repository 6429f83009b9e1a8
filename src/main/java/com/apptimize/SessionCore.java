package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's state behind {@link ApptimizeSession} and the dashboard channel: the variables and experiments the
 * engine gave this device, user id and attributes, custom values, tracked events, and the app's listeners.
 */
class SessionCore implements StateListener, StateSource {

    private static final String TAG = SessionCore.class.getSimpleName();

    // Keys of one entry of getEventsByTime().
    private static final String EVENT_NAME = "name";
    private static final String EVENT_TYPE = "type";
    private static final String EVENT_VALUE = "value";
    private static final String EVENT_PROPERTIES = "properties";

    private final Context context;
    private final ParseContext parseContext;
    private final String serverKey;
    private final String environment;
    private final String userId;
    private final StateManager stateManager;
    private final EventManager eventManager;
    private final EventUploader eventUploader;

    private String customerUserId;
    private Map<String, Object> deviceProperties;

    // Variables by key: under the engine's key and under the name-only key ConfigNode.joinKey(type, null, name).
    private final Map<String, FlaggedValue> variables = new HashMap<String, FlaggedValue>();
    private ExperimentSnapshot experiments;
    private final Set<String> participated = new HashSet<String>();
    private final Map<String, Object> userAttributes = new LinkedHashMap<String, Object>();
    private final Map<ValueScope, Map<String, Object>> customValues = new EnumMap<ValueScope, Map<String, Object>>(ValueScope.class);
    private final TreeMap<Long, Map<String, Object>> eventsByTime = new TreeMap<Long, Map<String, Object>>();

    private final List<Runnable> sessionListeners = new CopyOnWriteArrayList<Runnable>();
    private final List<Apptimize.OnExperimentRunListener> experimentRunListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentRunListener>();
    private final List<Apptimize.OnTestRunListener> testRunListeners = new CopyOnWriteArrayList<Apptimize.OnTestRunListener>();
    private final List<Apptimize.OnTestEnrollmentChangedListener> enrollmentListeners = new CopyOnWriteArrayList<Apptimize.OnTestEnrollmentChangedListener>();
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();

    /**
     * @param serverKey     key the SDK's server knows the app by
     * @param environment   name of the server environment in use
     * @param userId        the device's own user id (bucketing uses it until the app sets its own)
     * @param stateManager  experiment engine, or null
     * @param eventManager  per-experiment metrics, or null
     * @param eventUploader event queue, or null
     */
    SessionCore(Context context, ParseContext parseContext, String serverKey, String environment, String userId,
                StateManager stateManager, EventManager eventManager, EventUploader eventUploader) {
        this.context = context;
        this.parseContext = parseContext;
        this.serverKey = serverKey;
        this.environment = environment;
        this.userId = userId;
        this.stateManager = stateManager;
        this.eventManager = eventManager;
        this.eventUploader = eventUploader;
        this.customerUserId = DeviceAppUtils.readStoredIdentifier(context);
        if (stateManager != null && customerUserId != null) {
            stateManager.setUserId(customerUserId);
        }
    }

    // ---------------- state from the engine ----------------

    @Override
    public void onResult(ExperimentSnapshot result) {
        applyResult(result);
    }

    @Override
    public void onStateChanged() {
    }

    @Override
    public void onSnapshotChanged(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, ChangeReason reason) {
        updateVariables(newSnapshot != null ? newSnapshot.getVariables() : null);
    }

    /**
     * Takes the variables of the engine's current state (the variables map of its StateSnapshot).
     */
    void updateVariables(Map<String, FlaggedValue> current) {
        synchronized (this) {
            variables.clear();
            if (current != null) {
                for (Map.Entry<String, FlaggedValue> entry : current.entrySet()) {
                    FlaggedValue value = entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    variables.put(entry.getKey(), value);
                    variables.put(ConfigNode.joinKey(value.getTypeName(), null, value.name), value);
                }
            }
        }
        notifySessionListeners();
    }

    /**
     * Takes the experiments the engine processed last: tells the enrollment listeners what changed, then the
     * processed listeners.
     */
    void applyResult(ExperimentSnapshot result) {
        Map<Long, ExperimentRecord> before;
        Map<Long, ExperimentRecord> after;
        synchronized (this) {
            before = active(experiments);
            experiments = result;
            after = active(result);
        }
        if (eventManager != null && result != null) {
            // the experiments now running keep their own metrics
            eventManager.saveSnapshot(result.getExperimentsById(), result.getExperimentList());
        }
        for (Map.Entry<Long, ExperimentRecord> entry : after.entrySet()) {
            if (!before.containsKey(entry.getKey())) {
                notifyEnrollment(entry.getValue(), true);
            }
        }
        for (Map.Entry<Long, ExperimentRecord> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                notifyEnrollment(entry.getValue(), false);
            }
        }
        for (Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            listener.onExperimentsProcessed();
        }
        notifySessionListeners();
    }

    private static Map<Long, ExperimentRecord> active(ExperimentSnapshot snapshot) {
        if (snapshot == null || snapshot.getExperimentsById() == null) {
            return Collections.emptyMap();
        }
        return new HashMap<Long, ExperimentRecord>(snapshot.getExperimentsById());
    }

    private void notifyEnrollment(ExperimentRecord record, boolean enrolled) {
        ApptimizeTestInfo info = new ApptimizeTestInfo(record.experiment.getId(), record.experiment.getName());
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            listener.onEnrollmentChanged(info, enrolled);
        }
    }

    private void notifySessionListeners() {
        for (Runnable listener : sessionListeners) {
            listener.run();
        }
    }

    // Applies an experiment sent from the dashboard in place of the server's (preview).
    void applyExperiment(ExperimentSpec experiment) {
        if (stateManager != null) {
            stateManager.applyEvents(experiment);
        }
    }

    // Asks for the configuration again.
    public void refresh() {
        if (eventUploader != null) {
            eventUploader.sendConfigRequest();
        }
    }

    // The server's answer to the configuration request: the engine allocates this device's experiments from it.
    void applyConfig(String answer) {
        try {
            stateManager.sendEvent(ExperimentSpec.fromJson(new JSONObject(answer), parseContext), String.valueOf(parseContext.getSession().getId()),
                    null, eventManager.getSnapshot(), new HashSet<Long>(), false, getSessionSettings(), null);
        } catch (JSONException | ConfigException e) {
            parseContext.getErrorReporter().report(Event.DATA_ERROR, e);
        }
    }

    // The session's values as the engine's targeting rules see them.
    SessionSettings getSessionSettings() {
        return new SessionSettings(new EventDispatcher.SessionValues(getUserId(), getCustomerUserId(), getAppVersion()), getUserAttributes(),
                getDeviceProperties(), getTargetingIds(), new ArrayList<Map<String, Object>>(), new HashMap<String, Set<String>>(), SdkConfig.DEFAULT, -1);
    }

    // ---------------- the dashboard's commands ----------------

    // Takes the dashboard's commands that EventDispatcher.handleCommand passes on. Its refresh is the engine's
    // (a preview ends at the second one while linked); the session's own refresh, called there first, asks for the configuration.
    final CommandListener commands = new CommandListener() {
        @Override
        public void refresh() {
            stateManager.handleRefresh();
        }

        // A preview: the engine applies the experiment in its override store.
        @Override
        public void handleOverride(JSONObject command) {
            stateManager.applyData(JsonUtil.<Object, Object>toMap(command));
        }

        // The preview ends: back to the stored state.
        @Override
        public void handleOverrideRemoval(JSONObject command) {
            stateManager.revertToDefault();
        }

        // A preview of a variable's value, applied as a preview.
        @Override
        public void handleVariableOverride(JSONObject command) {
            handleOverride(command);
        }

        // The experiments' records changed: merged into the metrics, then the engine allocates again over its stored state.
        @Override
        public void handleStatusChange(JSONObject command) {
            try {
                eventManager.applySnapshot(ExperimentSnapshot.fromJson(command, parseContext));
                stateManager.applyResult(eventManager.getSnapshot(), new HashSet<Long>(), false, getSessionSettings(), null);
            } catch (JSONException e) {
                parseContext.getErrorReporter().report(Event.DATA_ERROR, e);
            }
        }

        // A configuration sent by the dashboard (a refresh follows).
        @Override
        public void handleUpdate(JSONObject command) {
            applyConfig(command.toString());
        }

        // The dashboard asks for the configuration request.
        @Override
        public void handleRequest(JSONObject command) {
            eventUploader.sendConfigRequest();
        }
    };

    // ---------------- variables and tests ----------------

    synchronized FlaggedValue getFlaggedValue(String key) {
        return variables.get(key);
    }

    /**
     * The app used the variable or ran the code block with this key: tells the run listeners.
     */
    void recordParticipation(String key) {
        FlaggedValue value;
        boolean firstRun;
        synchronized (this) {
            value = variables.get(key);
            firstRun = participated.add(key);
        }
        String name = value != null ? value.name : key;
        String variant = value instanceof KeyedValue ? ((KeyedValue) value).getValue() : null;
        for (Apptimize.OnExperimentRunListener listener : experimentRunListeners) {
            listener.onExperimentRun(name, variant, firstRun);
        }
        // Only code blocks are looked up by a key that may be missing here (runTestByName).
        if (value == null || value instanceof StringNode) {
            for (Apptimize.OnTestRunListener listener : testRunListeners) {
                listener.onTestRun(name, variant);
            }
        }
    }

    // Active experiments by name, those of the given filter.
    synchronized Map<String, ExperimentRecord> getExperiments(ExperimentFilter filter) {
        Map<String, ExperimentRecord> byName = new LinkedHashMap<String, ExperimentRecord>();
        for (ExperimentRecord record : active(experiments).values()) {
            if (filter == null || filter.matches(record.experiment.getId())) {
                byName.put(record.experiment.getName(), record);
            }
        }
        return byName;
    }

    synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new LinkedHashMap<String, ApptimizeTestInfo>();
        for (ExperimentRecord record : active(experiments).values()) {
            infos.put(record.experiment.getName(), new ApptimizeTestInfo(record.experiment.getId(), record.experiment.getName()));
        }
        return infos;
    }

    // Experiments the engine still knows that are no longer active tests.
    synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> infos = new LinkedHashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();
        if (experiments == null || experiments.getExperimentList() == null) {
            return infos;
        }
        Map<Long, ExperimentRecord> activeNow = active(experiments);
        for (ExperimentRecord record : experiments.getExperimentList()) {
            if (!activeNow.containsKey(record.experiment.getId())) {
                infos.put(record.experiment.getName(), new ApptimizeInstantUpdateOrWinnerInfo(record.experiment.getId(), record.experiment.getName()));
            }
        }
        return infos;
    }

    // Keys of the variables and code blocks the app has used in this session.
    synchronized Map<String, Boolean> getTargetingIds() {
        Map<String, Boolean> ids = new HashMap<String, Boolean>();
        for (String key : participated) {
            ids.put(key, Boolean.TRUE);
        }
        return ids;
    }

    // ---------------- user, attributes and custom values ----------------

    synchronized String getUserId() {
        return userId;
    }

    synchronized String getCustomerUserId() {
        return customerUserId;
    }

    // The app's own id for this user; bucketing uses it in place of the device's id, null goes back to that.
    void setUserIdentifier(String identifier) {
        synchronized (this) {
            customerUserId = identifier;
        }
        if (stateManager != null) {
            stateManager.setUserId(identifier != null ? identifier : userId);
        }
        notifySessionListeners();
    }

    String getServerKey() {
        return serverKey;
    }

    String getEnvironment() {
        return environment;
    }

    String getAppVersion() {
        return parseContext.getPlatform().getAppVersion();
    }

    synchronized Map<String, Object> getDeviceProperties() {
        if (deviceProperties == null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            try {
                JSONObject info = DeviceAppUtils.buildDeviceInfoJson(context, DeviceAppUtils.isDebuggable(context, parseContext));
                Iterator<String> keys = info.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, info.get(key));
                }
            } catch (JSONException e) {
                Logger.warn(TAG, String.valueOf(e), e);
            }
            deviceProperties = Collections.unmodifiableMap(properties);
        }
        return deviceProperties;
    }

    synchronized Map<String, Object> getUserAttributes() {
        return new HashMap<String, Object>(userAttributes);
    }

    // Marks the user with a named attribute.
    synchronized void setUserAttribute(String attribute) {
        userAttributes.put(attribute, Boolean.TRUE);
    }

    // A numeric user attribute; the active experiments keep it as their metric's value.
    void setNumericAttribute(String attribute, double value) {
        synchronized (this) {
            userAttributes.put(attribute, value);
        }
        if (eventManager != null) {
            eventManager.recordMetric(attribute, value);
        }
    }

    // Sets the attributes given; a null value removes one.
    synchronized void setAttributes(Map<String, Object> attributes) {
        if (attributes == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getValue() == null) {
                userAttributes.remove(entry.getKey());
            } else {
                userAttributes.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, Object> scope(ValueScope scope) {
        Map<String, Object> values = customValues.get(scope);
        if (values == null) {
            values = new LinkedHashMap<String, Object>();
            customValues.put(scope, values);
        }
        return values;
    }

    // Sets one custom value; null removes it.
    synchronized void setCustomValue(ValueScope scope, String key, Object value) {
        if (value == null) {
            scope(scope).remove(key);
        } else {
            scope(scope).put(key, value);
        }
    }

    synchronized void setCustomValues(ValueScope scope, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setCustomValue(scope, entry.getKey(), entry.getValue());
        }
    }

    synchronized void clearCustomValues(ValueScope scope) {
        scope(scope).clear();
    }

    synchronized Map<String, Object> getCustomValues(ValueScope scope) {
        return new LinkedHashMap<String, Object>(scope(scope));
    }

    synchronized Object getStoredValue(ValueScope scope, String key) {
        return scope(scope).get(key);
    }

    // A value update for the session's stored values (see Apptimize.deferredWriter).
    void write(UpdateKind kind, String key, String value) {
        if (kind == UpdateKind.PUT) {
            setCustomValue(ValueScope.DEFAULT, key, value);
        }
    }

    // ---------------- the debug log ----------------

    @Override
    public SessionInfo getSessionInfo() {
        return new SessionInfo(parseContext.getSession().getId(), parseContext.getSession().getStartTime(), getAppVersion(),
                parseContext.getPlatform().getSdkVersion(), DeviceIds.currentId());
    }

    @Override
    public StateInfo getStateInfo() {
        return new StateInfo(DebugLogger.elapsedTime, getUserAttributes());
    }

    // ---------------- events ----------------

    // A numeric event: queued for upload, and every active experiment adds the value to its metric.
    void recordNumericEvent(String name, double value) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put(EVENT_NAME, name);
        entry.put(EVENT_VALUE, value);
        logEvent(entry);
        if (eventUploader != null) {
            eventUploader.sendMessage(name, Collections.<String, Object>singletonMap(EVENT_VALUE, value));
        }
        if (eventManager != null) {
            eventManager.recordMetricForAll(name, value);
        }
    }

    // An app event: kept in the session's log and queued for upload.
    void trackEvent(String name, EventType type, HashMap<String, Object> properties) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put(EVENT_NAME, name);
        entry.put(EVENT_TYPE, type);
        entry.put(EVENT_PROPERTIES, Collections.unmodifiableMap(new HashMap<String, Object>(properties)));
        logEvent(entry);
        if (eventUploader != null) {
            eventUploader.sendEvent(name, type, properties);
        }
    }

    private synchronized void logEvent(Map<String, Object> entry) {
        long time = System.currentTimeMillis();
        while (eventsByTime.containsKey(time)) {
            time++;
        }
        eventsByTime.put(time, Collections.unmodifiableMap(entry));
    }

    // The session's events by the time they happened (ms).
    synchronized Map<Long, Map<String, Object>> getEventsByTime() {
        return new TreeMap<Long, Map<String, Object>>(eventsByTime);
    }

    // ---------------- listeners ----------------

    // Runs the listener each time the session's variables, experiments or user change.
    void addListener(Runnable listener) {
        sessionListeners.add(listener);
    }

    void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListeners.add(listener);
    }

    void addTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListeners.add(listener);
    }

    void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListeners.add(listener);
    }

    void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }
}
