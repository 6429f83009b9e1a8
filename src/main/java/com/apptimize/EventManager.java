/*
 * Keeps the current experiment snapshot and the last fetched version. It merges fetched snapshots
 * into the snapshot, removes experiments and records metrics, and after each change pushes a hash
 * of the snapshot through a sender built from a registry. The settings store gets its handlers in
 * the constructor, loads settings through start and refreshes them on resume. Mutating methods are
 * synchronized and do nothing once stop has set the stopped flag. saveSnapshot and loadSnapshot
 * work as a pair: when the execution context is not ready, the snapshot goes out as a map to a
 * fallback chain instead of being installed.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EventManager implements StorageLock {

    static final String TAG = EventManager.class.getSimpleName();
    private final SettingsStore settingsStore;
    private TaggedLogger fallbackSender;
    private Registry sender;
    private ParseContext parseContext;

    /**
     * Set only by stop; after that, applySnapshot, removeEvent, recordMetric and
     * recordMetricForAll return without changing anything.
     */
    private volatile boolean stopped = false;
    /**
     * Replaced by a new object whenever the version moves, but markRemoved and metric updates
     * change its records in place first.
     */
    ExperimentSnapshot snapshot = new ExperimentSnapshot();
    /**
     * -1 means nothing has been fetched yet; applySnapshot rejects negative response versions, so
     * the first accepted fetch is always newer.
     */
    long version = -1;

    /**
     * Decoded string table.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Filled once at class load; the other code reads entries only by index.
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * XORs each character with a five-entry rotating key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The early return is needed because the do-while body would otherwise read chars[0] of an
        // empty array.
        if (chars.length == 0) return "";
        int position = 0;
        do {
            int key;
            // The key cycles with the position: position 7 gives 7 % 5 = 2, so key 38.
            switch (position % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }


    public EventManager(final DatabaseHolder databaseHolder, final ParseContext parseContext) {
        this.parseContext = parseContext;
        settingsStore = new SettingsStore(this, databaseHolder, parseContext);
        // Every handler gets this manager, so a setting change can call back into it once start
        // loads the settings.
        settingsStore.register(SettingsStore.objectSetting, new ObjectSettingHandler(this, parseContext));
        settingsStore.register(SettingsStore.longSetting, new LongSettingHandler(this));
        settingsStore.register(SettingsStore.objectSetting, new ObjectSettingObserver(this, parseContext));
        RegistryBuilder registry = new RegistryBuilder(this);
        RequestChainBuilder chain = new RequestChainBuilder(this);
        try {
            // Each register pairs a table name with an EventManager method found by reflection; a
            // method that can't be found throws NoSuchMethodException and skips every later
            // registration in this block.
            this.sender = registry.register(STRINGS[5], EventManager.class.getDeclaredMethod("", long.class))
                    .register(STRINGS[8], EventManager.class.getDeclaredMethod("", String.class, double.class))
                    .register(STRINGS[4], EventManager.class.getDeclaredMethod("", String.class, double.class)).build(parseContext.getExecutionContext());
            this.fallbackSender = chain.register(STRINGS[7], EventManager.class.getDeclaredMethod("", Map.class)).build(parseContext.getExecutionContext());
        } catch (NoSuchMethodException ex) {
            Logger.errorException(TAG, STRINGS[6], ex);
            // the calls registered so far still go through, and the version sync needs none
            this.sender = registry.build(parseContext.getExecutionContext());
            this.fallbackSender = chain.build(parseContext.getExecutionContext());
        }
        // Runs last, so handlers that fire during loading already find sender and fallbackSender
        // set.
        start();
    }

    @Override
    public long hashSnapshot() {
        try {
            // Hashes the snapshot's JSON form as a map; after a JSON failure the caller gets 0 as
            // the hash instead.
            return CryptoUtils.hash(JsonUtil.toMap(snapshot.toJson()));
        } catch (JSONException ex) {
            Logger.warnException(TAG, STRINGS[17], ex);
            parseContext.getReporter().reportException(Event.JSON_EXCEPTION, ex);
            return 0;
        }
    }

    @Override
    public void start() {
        settingsStore.loadSettings();
    }

    @Override
    public void resume() {
        // Checks that the caller is on the execution context's thread before any refresh starts.
        parseContext.getExecutionContext().checkThread();
        settingsStore.startRefresh();
    }

    @Override
    public void flush() {
        parseContext.getExecutionContext().checkThread();
        sender.sync(hashSnapshot());
    }

    @Override
    public void markPersisted() {
        // the stored snapshot now matches: the other processes may reload it
        sender.sync(hashSnapshot());
    }

    /**
     * A stored snapshot was restored: the other processes learn its hash.
     */
    synchronized void onSnapshotRestored() {
        sender.update(hashSnapshot());
    }

    synchronized public void stop() {
        stopped = true;
        settingsStore.stop();
    }

    /**
     * Get the current / pending experiment record.
     */
    synchronized protected ExperimentSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Get the last fetched version
     */
    synchronized protected long getLastVersion() {
        return version;
    }

    /**
     * Merges a fetched snapshot into the current one.
     */
    synchronized protected void applySnapshot(ExperimentSnapshot response) {
        // Returning while stopped also skips the thread check and the version validation.
        if (stopped) return;
        parseContext.getExecutionContext().checkThread();
        // A negative version is treated as a broken response, not an old one.
        if (response.getVersion() < 0) throw new IllegalStateException(STRINGS[20]);
        // Older responses are ignored and equal ones are logged as errors, so version only ever
        // increases.
        if (response.getVersion() < version) {
            Logger.info(TAG, STRINGS[18]);
            return;
        } else if (response.getVersion() == version) {
            Logger.error(TAG, STRINGS[19]);
            return;
        }
        this.version = response.getVersion();

        Map<Long, ExperimentRecord> responseRecords = new HashMap<Long, ExperimentRecord>();
        for (ExperimentRecord responseExperimentRecord : response.getExperimentList()) {
            // With duplicate ids in the response, the last record wins.
            responseRecords.put(responseExperimentRecord.experiment.getId(), responseExperimentRecord);
        }

        // merge the live experiments: a fetched record takes the place of the live one with its id
        boolean updated = false;
        List<ExperimentRecord> updatedRecords = new ArrayList<ExperimentRecord>();
        // Only ids that are already live get replaced; response records with new ids are dropped.
        // With live ids [1, 2] and response ids [2, 3], the result is [live 1, response 2] and
        // updated is true.
        for (ExperimentRecord liveExperimentRecord : snapshot.getExperimentList()) {
            if (responseRecords.containsKey(liveExperimentRecord.experiment.getId())) {
                updated = true;
                updatedRecords.add(responseRecords.get(liveExperimentRecord.experiment.getId()));
            } else {
                updatedRecords.add(liveExperimentRecord);
            }
        }

        if (updated) {
            // When the versions match, the snapshot is rebuilt only if the merged list differs,
            // and its version goes up only for a non-empty list.
            if (snapshot.getVersion() == response.getVersion()) {
                if (!updatedRecords.equals(snapshot.getExperimentList())) {
                    long version = snapshot.getVersion();
                    if (!updatedRecords.isEmpty()) {
                        version++;
                    }

                    snapshot = new ExperimentSnapshot(snapshot.getExperimentsById(), updatedRecords, version);
                }
            } else {
                snapshot = new ExperimentSnapshot(snapshot.getExperimentsById(), updatedRecords, snapshot.getVersion() + 1);
            }
        }

        // Sent even when nothing was merged, so listeners get the hash after every accepted
        // response.
        sender.update(hashSnapshot());
    }

    synchronized protected void removeEvent(long experimentId) {
        DebugLogger.logEntry(STRINGS[13], experimentId);
        if (stopped) return;
        // An unknown id returns with no version bump and no call.
        ExperimentRecord experiment = snapshot.getExperimentsById().get(experimentId);
        DebugLogger.logPlain(STRINGS[11], experiment);
        if (experiment == null) return;
        experiment.markRemoved();
        // The version moves before hashing, so the call carries the hash of the changed snapshot.
        advanceVersion();
        sender.call(STRINGS[12], hashSnapshot(), experimentId);
    }

    synchronized protected void recordMetricForAll(String metric, double value) {
        if (stopped) return;
        // Adds to each record through addValue, while recordMetric overwrites with setValue; in
        // both, the version rises once per call, even when there are no records.
        for (ExperimentRecord experiment : snapshot.getExperimentsById().values()) {
            Logger.verbose(TAG, STRINGS[15] + experiment.experiment.getName() + STRINGS[16]);
            experiment.metrics.addValue(metric, value);
        }
        advanceVersion();
        sender.call(STRINGS[14], hashSnapshot(), metric, value);
    }

    synchronized protected void recordMetric(String metric, double value) {
        if (stopped) return;
        for (ExperimentRecord experiment : snapshot.getExperimentsById().values()) {
            Logger.verbose(TAG, STRINGS[2] + experiment.experiment.getName() + STRINGS[1]);
            experiment.metrics.setValue(metric, value);
        }
        advanceVersion();
        sender.call(STRINGS[3], hashSnapshot(), metric, value);
    }

    synchronized private void advanceVersion() {
        // Shares the same map, list and record objects; only the version goes up by one.
        snapshot = new ExperimentSnapshot(snapshot.getExperimentsById(), snapshot.getExperimentList(), snapshot.getVersion() + 1);
    }

    synchronized protected void saveSnapshot(Map<Long, ExperimentRecord> experimentMap, List<ExperimentRecord> experimentList) {
        // A null argument keeps the current map or list, so callers can replace just one of them.
        if (experimentMap == null) experimentMap = snapshot.getExperimentsById();
        if (experimentList == null) experimentList = snapshot.getExperimentList();

        if (!parseContext.getExecutionContext().isReady()) {
            try {
                // Not ready: the snapshot is stored with version -1 and goes through JSON as a map
                // to loadSnapshot.
                loadSnapshot(JsonUtil.toMap(new ExperimentSnapshot(experimentMap, experimentList, -1).toJson()));
            } catch (JSONException ex) {
                Logger.error(TAG, STRINGS[0]);
                parseContext.getReporter().reportException(Event.JSON_EXCEPTION, ex);
            }
        } else {
            // Ready: the new records are installed one version above the current snapshot and
            // their hash is sent out.
            snapshot = new ExperimentSnapshot(experimentMap, experimentList, snapshot.getVersion() + 1);
            sender.update(hashSnapshot());

            if (parseContext.getExecutionContext().isReady()) {
                settingsStore.startRefresh();
            }
        }
    }

    synchronized private void loadSnapshot(Map<Object, Object> savedSnapshot) {
        if (parseContext.getExecutionContext().isReady()) {
            try {
                // Parses the map back and passes it to saveSnapshot, which installs it while the
                // context is still ready.
                ExperimentSnapshot experimentSnapshot = ExperimentSnapshot.fromJson(JsonUtil.fromMap(savedSnapshot), parseContext);
                saveSnapshot(experimentSnapshot.getExperimentsById(), experimentSnapshot.getExperimentList());
                return;
            } catch (JSONException ex) {
                Logger.error(TAG, STRINGS[9]);
                parseContext.getReporter().reportException(Event.JSON_EXCEPTION, ex);
                return;
            }
        }

        // not ready: hand the map to the fallback chain
        fallbackSender.log(STRINGS[10], savedSnapshot);
    }


}
