/*
 * Keeps the SDK's current experiment state and the store it comes from, and rebuilds that state
 * when a new spec arrives. A spec enters through sendEvent. While an override is active, sendEvent
 * parks the spec in the default store; otherwise storeEvent either just stores it or, through the
 * preprocessors, runs processEvent. processEvent evaluates targeting, runs the visitor pipelines
 * over the spec and hands the results to saveState. saveState swaps the snapshot, posts listener
 * tasks to the main thread and sends the serialized state with a checksum through the messenger.
 * applyEvents, applyData, revertToDefault and handleRefresh switch activeStore between the
 * override and default stores.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/*
 * Holds the active experiment state, switching between a default and an override store,
 * and notifies listeners when it changes.
 */
public class StateManager implements MessageTarget {
    static final String TAG = StateManager.class.getSimpleName();
    /**
     * Supplies the connection, the platform (versions, main-thread posting) and the error reporter
     * used throughout.
     */
    private final ParseContext sdk;

    private final SpecRecorder recorder;
    /**
     * Built once in the constructor; every send in this class passes getChecksum() alongside its
     * payload.
     */
    private Registry messenger;

    /**
     * Stays null until a snapshot is read or saved; getChecksum and getKnownIds treat null as
     * empty.
     */
    private StateSnapshot snapshot;

    private final StateStore defaultStore;
    private final StateStore overrideStore;
    /**
     * Always refers to defaultStore or overrideStore; isUsingOverride compares it by identity, so
     * reassigning it is what switches modes.
     */
    StateStore activeStore;

    /**
     * Copied into a FrozenList on every runOnSnapshot or runOnCurrent call, so each run sees the
     * list as it was at call time.
     */
    private final List<SpecProcessor> preprocessors;

    private final StatsTracker tracker;
    private final Sampler sampler;
    private final String appKey;
    private String userId;
    private final String sdkKey;

    // Incremented on each refresh while an override is active.
    // At 2 the override is dropped; at 1 the active store is flushed.
    // Reset to 0 when new events are applied.
    private int refreshCount = 0;

    /**
     * Read only in applyResult, when the cached config is not an ExperimentSpec.
     */
    private DatabaseHolder snapshotSource;

    private Clock timer;

    /**
     * Copy-on-write, so code reading this list sees a stable copy even while addCallback appends
     * concurrently.
     */
    List<StateListener> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Builds an Adler32 over two sub-checksums: first the experiment ids, then the plugin names.
     * Swapping the two updates changes the result. With no snapshot, both inputs are empty sets,
     * so the value is the same whenever no snapshot exists.
     */
    @Override
    public synchronized long getChecksum() {
        Adler32 adler32 = new Adler32();

        // Empty defaults that stand in when no snapshot has been built yet.
        Set<Long> idSet = new HashSet();
        Set<String> disabledPlugins = new HashSet();

        if (this.snapshot != null) {
            idSet = this.snapshot.getExperimentIds();
            disabledPlugins = this.snapshot.getPluginNames();
        }

        CryptoUtils.updateWithLong(adler32, CryptoUtils.checksumOf(idSet));
        CryptoUtils.updateWithLong(adler32, CryptoUtils.checksumOf(disabledPlugins));

        return adler32.getValue();
    }

    /**
     * The MessageTarget lifecycle hooks start, stop and reset do nothing in this class.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {

    }

    @Override
    public void reset() {

    }

    /**
     * Starts on the default store and switches to the override store only if that store already
     * holds a state. It then registers three message handlers by reflection and builds the
     * messenger on the SDK connection.
     */
    public StateManager(StateStore defaultStore,
                        DatabaseHolder snapshotSource,
                        DatabaseHolder overrideSource,
                        List<SpecProcessor> preprocessors,
                        SpecRecorder recorder,
                        StatsTracker tracker,
                        Sampler sampler,
                        String appKey,
                        String userId,
                        String sdkKey,
                        ParseContext sdk,
                        Clock timer) {
        this.defaultStore = defaultStore;
        this.activeStore = this.defaultStore;
        this.snapshotSource = snapshotSource;
        this.preprocessors = preprocessors;
        this.recorder = recorder;
        this.tracker = tracker;
        this.sampler = sampler;
        this.appKey = appKey;
        this.sdkKey = sdkKey;
        this.sdk = sdk;
        this.timer = timer;
        this.setUserId(userId);

        // If there's an existing override active, switch to using it.
        // Otherwise use the default DB handler.
        Logger.debug(TAG, strings[12]);
        // The override store is always created here, whether or not it is used, so revertToDefault
        // and applyEvents can switch to and from it later.
        this.overrideStore = new StateStore(overrideSource, sdk, true);
        if (this.overrideStore.getState() != null) {
            this.activeStore = this.overrideStore;
            this.overrideStore.flush();
        }

        // Each register call returns the builder, so the chain adds three handlers before build
        // binds them to the connection.
        RegistryBuilder registry = new RegistryBuilder(this);
        try {
            this.messenger = registry
                    .register(strings[10], StateManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(strings[13], StateManager.class.getDeclaredMethod(""))
                    .register(strings[14], StateManager.class.getDeclaredMethod("", Map.class))
                    .build(sdk.getConnection());
        } catch (NoSuchMethodException e) {
            Logger.severe(TAG, strings[11], e);
            // the calls registered so far still go through, and the version sync needs none
            this.messenger = registry.build(sdk.getConnection());
        }

        this.setUserId(userId);
    }

    /**
     * In normal mode the spec goes through storeEvent with isSnapshot false. In override mode it
     * is written to the default store, not the active one, with no processing. The callback then
     * runs at once. revertToDefault later reads that buffered state back and records it.
     */
    public synchronized void sendEvent(final ExperimentSpec spec,
                                       final String sessionId,
                                       final String eventId,
                                       final ExperimentSnapshot snapshot,
                                       final Set<Long> eligibleExperiments,
                                       final boolean force,
                                       final SessionSettings sessionSettings,
                                       final BaseRunnable callback) {
        if (!this.isUsingOverride()) {
            // Normal mode
            this.storeEvent(spec, sessionId, eventId, false, snapshot, eligibleExperiments, force, sessionSettings, callback);
        } else {
            // Buffer it (override mode)
            SpecState state =
                    new SpecState(sdkKey, sessionId, eventId, sdk.getPlatform().getAppVersion(),
                            sdk.getPlatform().getSdkVersion(), spec, eligibleExperiments, DeviceIds.currentId(), false);

            // Writes to defaultStore directly because activeStore is the override store here; the
            // parked spec survives until revertToDefault switches back.
            this.defaultStore.setState(state);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Replays whatever the active store has cached. An ExperimentSpec goes through the
     * current-spec runnable with an ApplyIfNewerTask. Any other config instead reloads the
     * snapshot from snapshotSource and notifies listeners with LOCAL, then runs a CompletionTask.
     * If nothing is cached, the method only warns and runs the callback.
     */
    public synchronized void applyResult(final ExperimentSnapshot result,
                                         final Set<Long> eligibleExperiments,
                                         final boolean force,
                                         final SessionSettings sessionSettings,
                                         final BaseRunnable callback) {
        SpecState cachedResult = this.activeStore.getState();
        if (cachedResult != null) {
            final BaseConfig cachedCodeBlock = cachedResult.getConfig();
            if (cachedCodeBlock instanceof ExperimentSpec) {
                this.runOnCurrent(cachedCodeBlock, new ApplyIfNewerTask(this, cachedCodeBlock, result, cachedResult, eligibleExperiments, force, sessionSettings, callback));
            } else {
                // The snapshot read runs on the calling thread, so disk writes are allowed first.
                // The finally block restores the previous policy even when the read or parse
                // throws.
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

                StateSnapshot oldSnapshot;
                try {
                    oldSnapshot = this.snapshot;
                    this.snapshot = SnapshotReader.read(this.snapshotSource.read(), this.sdk);
                    this.notifyStateChange(oldSnapshot, this.snapshot, ChangeReason.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }

                this.runOnCurrent(cachedCodeBlock, new CompletionTask(this, callback));
            }
        } else {
            Logger.warn(TAG, strings[1]);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Processes the target unless the current state has a higher weight. Equal weights pass:
     * current weight 5 with target 5 is processed, while current 5 with target 4 is skipped. A
     * missing current state always passes.
     */
    synchronized void applyIfNewer(BaseConfig target, ExperimentSnapshot toApply, SpecState toApplyState, Set<Long> eligibleExperiments, boolean force, SessionSettings sessionSettings) {
        SpecState currentState = this.getCurrentState();
        if (currentState == null || currentState.getConfig().getWeight() <= target.getWeight()) {
            this.processEvent((ExperimentSpec)target, toApply, toApplyState, eligibleExperiments, force, sessionSettings);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Wraps the runnable with the preprocessors for the given config; runOnSnapshot uses this,
     * while runOnCurrent uses createPendingRunnable below.
     */
    static BaseRunnable createRunnable(BaseConfig cb, FrozenList<SpecProcessor> preprocessors, BaseRunnable baseRunnable) {
        return new PreprocessingRunnable(preprocessors, baseRunnable, cb);
    }

    static BaseRunnable createPendingRunnable(BaseConfig cb, FrozenList<SpecProcessor> preprocessors, BaseRunnable baseRunnable) {
        return new CurrentSpecRunnable(preprocessors, baseRunnable, cb);
    }

    /**
     * Freezes the preprocessors and runs synchronously on the calling thread, so storeEvent's
     * ProcessEventTask executes while storeEvent still holds the lock.
     */
    private void runOnSnapshot(BaseConfig cb, BaseRunnable baseRunnable) {
        createRunnable(cb, FrozenList.of(this.preprocessors), baseRunnable).run();
    }

    private void runOnCurrent(BaseConfig cb, BaseRunnable baseRunnable) {
        createPendingRunnable(cb, FrozenList.of(this.preprocessors), baseRunnable).run();
    }

    /**
     * Counts refreshes only while connected and in override mode. After applyEvents resets the
     * counter to 0, the first refresh flushes the override store and the second reverts to
     * default. Once reverted, isUsingOverride is false and counting stops until the next
     * applyEvents.
     */
    void handleRefresh() {
        if (this.sdk.getConnection().isConnected() && this.isUsingOverride()) {
            ++this.refreshCount;
            if(this.refreshCount == 2) {
                this.revertToDefault();
            } else if(this.refreshCount == 1) {
                this.activeStore.flush();
            }
        }
    }

    /**
     * Switches to the override store, then flushes and clears it under the lock, and resets
     * refreshCount so handleRefresh starts again. Recording and the messenger send happen outside
     * the lock. The spec is recorded with an empty session id and a null event id.
     */
    public void applyEvents(ExperimentSpec codeBlock) {
        synchronized(this) {
            this.refreshCount = 0;
            Logger.debug(TAG, strings[6]);
            this.activeStore = overrideStore;
            this.activeStore.flush();
            this.activeStore.clear();
        }

        this.recorder.record(codeBlock, "", null, true);

        try {
            // The spec is already recorded by this point, so a JSON failure only skips the
            // message; it is logged and reported as a data error.
            this.messenger.send(strings[7], this.getChecksum(), new Object[] { JsonUtil.toMap(codeBlock.toJson()) });
        } catch (JSONException e) {
            Logger.error(TAG, strings[5], e);
            this.sdk.getErrorReporter().report(Event.DATA_ERROR, e);
        }

    }

    /**
     * Flushes whichever store is active (even if it is already the default), switches to the
     * default, and reads its state under the lock. Outside the lock it records that state when it
     * is an ExperimentSpec, which includes specs parked by sendEvent during override. It then
     * sends a one-element null payload.
     */
    public void revertToDefault() {
        SpecState state;
        synchronized(this) {
            this.activeStore.flush();
            this.activeStore = this.defaultStore;
            state = this.activeStore.getState();
        }

        if (state != null) {
            BaseConfig cb = state.getConfig();
            if (cb instanceof ExperimentSpec) {
                this.recorder.record((ExperimentSpec)cb, state.getSessionId(), state.getEventId(), true);
            }
        }

        this.messenger.send(strings[15], this.getChecksum(), new Object[]{null});
    }

    /**
     * A null map means "drop the override" and triggers revertToDefault. A map that fails to parse
     * is logged and reported, and leaves both the stores and the active mode unchanged.
     */
    public void applyData(Map<Object, Object> serialized) {
        ExperimentSpec codeBlock = null;
        if (serialized == null) {
            this.revertToDefault();
            return;
        }

        try {
            codeBlock = ExperimentSpec.fromJson(JsonUtil.toJsonObject(serialized), this.sdk);
        } catch (JSONException | ConfigException e) {
            Logger.error(TAG, strings[4], e);
            this.sdk.getErrorReporter().report(Event.DATA_ERROR, e);
        }

        if (codeBlock != null) {
            this.applyEvents(codeBlock);
        }

    }

    /**
     * Builds the new state with the final flag true, unlike the override-mode state in sendEvent.
     * Unless isSnapshot forces it, a state that shouldReplace rejects is stored as is and the
     * callback runs. Otherwise the spec is processed through the preprocessors.
     */
    synchronized void storeEvent(final ExperimentSpec spec,
                                 final String session,
                                 final String event,
                                 final boolean isSnapshot,
                                 final ExperimentSnapshot snapshot,
                                 final Set<Long> eligibleExperiments,
                                 final boolean force,
                                 final SessionSettings sessionSettings,
                                 final BaseRunnable callback) {
        SpecState oldState = this.activeStore.getState();
        final SpecState newState = new SpecState(sdkKey, session, event, sdk.getPlatform().getAppVersion(), this.sdk.getPlatform().getSdkVersion(), spec, eligibleExperiments, DeviceIds.currentId(), true);

        // For example, old and new weight 3, the same session and app version, and an old
        // ExperimentSpec config make shouldReplace false, so the state is stored without
        // recomputation.
        if (!isSnapshot && !shouldReplace(oldState, newState)) {
            this.activeStore.setState(newState);
            if (callback != null) {
                callback.run();
            }
        } else {
            final int newWeight = spec.getWeight();
            this.runOnSnapshot(spec, new ProcessEventTask(this, newWeight, newState, spec, snapshot, eligibleExperiments, force, sessionSettings, callback));
        }

    }

    /**
     * Turns each FlaggedValue into a plain map under the same key so the messenger can carry it;
     * deserializeMaps reverses this. An empty input gives an empty map, and a toJson failure
     * propagates to saveState's handler.
     */
    private static Map<String, Map<Object, Object>> serializeMaps(Map<String, FlaggedValue> variables) throws JSONException {
        Map<String, Map<Object, Object>> serialized = new HashMap<>();
        Iterator<Entry<String, FlaggedValue>> entries = variables.entrySet().iterator();

        while (entries.hasNext()) {
            Entry<String, FlaggedValue> entry = entries.next();
            serialized.put(entry.getKey(), JsonUtil.toMap(entry.getValue().toJson()));
        }

        return serialized;
    }

    /**
     * Parses each entry back into a ConfigNode and keeps only FlaggedValue nodes; other node kinds
     * are dropped without error. A ClassCastException is rethrown as JSONException so the caller's
     * single JSON handler covers it.
     */
    private Map<String, FlaggedValue> deserializeMaps(Map<String, Map<Object, Object>> variables) throws JSONException {
        Map<String, FlaggedValue> deserialized = new HashMap<>();
        Iterator<Entry<String, Map<Object, Object>>> entries = variables.entrySet().iterator();

        while (entries.hasNext()) {
            Entry<String, Map<Object, Object>> entry = entries.next();

            try {
                ConfigNode node = ConfigNode.fromJson(
                        JsonUtil.toJsonObject((Map)(entry.getValue())),
                        this.sdk);
                if (node instanceof FlaggedValue) {
                    deserialized.put(entry.getKey(), (FlaggedValue) node);
                }
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }

        }

        return deserialized;
    }

    /**
     * Takes the seven values saveState sends, in the same order and serialized form, and rebuilds
     * a snapshot from them. Listeners are told with REMOTE. On a JSON or config error the
     * exception is thrown before the assignment, so the old snapshot stays and no notification is
     * posted.
     */
    private synchronized void saveSnapshot(Map<Object, Object> mdSerialized,
                                           Map<String, Map<Object, Object>> variablesSerialized,
                                           Map<String, Map<Object, Object>> implicitUnguardables,
                                           Map<String, Long> weights,
                                           Set<Long> excludedExperiments,
                                           Set<String> disabledPlugins,
                                           List<Object> metrics) {
        try {
            StateSnapshot oldSnapshot;

            oldSnapshot = this.snapshot;
            this.snapshot =
                    new StateSnapshot(
                            SpecState.fromJson(JsonUtil.toJsonObject(mdSerialized), this.sdk),
                            this.deserializeMaps(variablesSerialized),
                            this.deserializeMaps(implicitUnguardables),
                            weights,
                            excludedExperiments,
                            disabledPlugins,
                            RuleSet.listFromJson(JsonUtil.toJsonArray(metrics))
                    );

            this.notifyStateChange(oldSnapshot, this.snapshot, ChangeReason.REMOTE);
        } catch (JSONException e) {
            Logger.error(TAG, strings[9], e);
            sdk.getErrorReporter().report(Event.DATA_ERROR, e);
        } catch (ConfigException e) {
            Logger.error(TAG, strings[8], e);
            sdk.getErrorReporter().report(Event.DATA_ERROR, e);
        }
    }

    /**
     * The snapshot is replaced and the listener task is posted before serialization. If
     * serialization then fails, local listeners have still seen the change, but nothing is sent
     * through the messenger.
     */
    private synchronized void saveState(SpecState state,
                                        Map<String, FlaggedValue> variables,
                                        Map<String, FlaggedValue> implicitUnguardables,
                                        Map<String, Long> weights,
                                        Set<Long> excludedExperiments,
                                        Set<String> disabledPlugins,
                                        List<RuleSet> metrics)
    {
        StateSnapshot oldSnapshot = this.snapshot;
        this.snapshot = new StateSnapshot(state,
                variables,
                implicitUnguardables,
                weights,
                excludedExperiments,
                disabledPlugins,
                metrics);
        this.notifyStateChange(oldSnapshot, this.snapshot, ChangeReason.LOCAL);

        try {
            this.messenger.send(strings[17],
                    this.getChecksum(), new Object[] {
                    JsonUtil.toMap(state.toJson()),
                    serializeMaps(variables),
                    serializeMaps(implicitUnguardables),
                    weights,
                    excludedExperiments,
                    disabledPlugins,
                    JsonUtil.toList(RuleSet.listToJson(metrics))
            });
        } catch (JSONException e) {
            Logger.error(TAG, strings[16], e);
            sdk.getErrorReporter().report(Event.DATA_ERROR, e);
        }

    }

    /**
     * Computes a full state from the spec in this order: update sampling, enrich the session
     * settings, build metadata if needed, collect plugin names, run the experiment pipeline and
     * add the matching condition rule sets. It then merges the experiment list, tracks pipeline
     * stats, saves the state and posts the result.
     */
    synchronized void processEvent(ExperimentSpec spec,
                                           ExperimentSnapshot result,
                                           SpecState newState,
                                           Set<Long> eligibleExperiments,
                                           boolean force,
                                           SessionSettings sessionSettings) {
        // Copied because it is edited below; the map is only read.
        List<ExperimentRecord> experimentList = new ArrayList<>(result.getExperimentList());
        Map<Long, ExperimentRecord> experimentMap = result.getExperimentsById();
        // The sampler must be updated before getSamples is read on the next line, or the settings
        // would carry stale samples.
        this.sampler.update(spec.getOverrides(), sessionSettings);
        // Every later rule evaluation, filter and pipeline stage sees these samples, the current
        // time and the spec's weight as the version.
        sessionSettings = sessionSettings
                .withSamples(this.sampler.getSamples())
                .withTime(this.timer.now())
                .withVersion(spec.getWeight());

        Map<String, FlaggedValue> variables = new HashMap();
        Map<String, FlaggedValue> implicitUnguardables = new HashMap();
        Map<String, Long> weights = new HashMap();
        Map<Long, ExperimentRecord> activeExperiments = new HashMap();
        Set<Long> excludedExperiments = new HashSet<>();
        Set<String> disabledPlugins = new HashSet<>();
        List<RuleSet> metrics = new ArrayList<>();
        PipelineStats pipelineMetrics = PipelineStats.create();

        // Evaluated once; a null target list counts as a match, and a false result stops every
        // condition's rule set from being added below.
        final boolean shouldMatch = allMatch(spec.getTargets(), sessionSettings);
        // Metadata is built only when no eligibility set narrows the run or force is set;
        // otherwise the implicit values, weights and metrics start without it.
        if (eligibleExperiments.isEmpty() || force) {
            buildMetadata(spec, implicitUnguardables, weights, metrics, sessionSettings, this.sdk);
        }

        // These names become the snapshot's plugin names (the disabledPlugins argument of
        // saveState), and so feed getChecksum.
        Set<String> rootCodeBlockPlugins = collectKeys(spec, eligibleExperiments, sessionSettings);
        buildPipeline(
                spec,
                experimentMap,
                activeExperiments,
                variables,
                excludedExperiments,
                weights,
                metrics,
                pipelineMetrics,
                eligibleExperiments,
                sessionSettings,
                this.appKey,
                this.userId,
                this.sdk);
        // A condition adds its rule set when any-rule or all-rule matching succeeds. An empty
        // all-rules list matches by itself, and an empty any-rules list never does. So a condition
        // with empty all-rules is added whenever shouldMatch holds.
        Iterator<Condition> conditions = spec.getConditions().iterator();

        while (conditions.hasNext()) {
            Condition condition = conditions.next();
            if ((anyMatch(condition.getAnyRules(), sessionSettings) ||
                    allMatch(condition.getAllRules(), sessionSettings)) && shouldMatch) {
                metrics.add(condition.getRuleSet());
            }
        }

        experimentList.removeIf(record -> activeExperiments.containsKey(record.experiment.getId()));
        for (Map.Entry<Long, ExperimentRecord> entry : experimentMap.entrySet()) {
            if (!activeExperiments.containsKey(entry.getKey())) {
                experimentList.add(entry.getValue());
            }
        }

        // Pipeline stats are tracked before saveState, so they are reported even if the later
        // serialization fails.
        this.tracker.track(pipelineMetrics.collect());

        this.saveState(newState, variables, implicitUnguardables,
                weights, excludedExperiments, rootCodeBlockPlugins, metrics);
        ExperimentSnapshot processed = new ExperimentSnapshot(activeExperiments, experimentList, -1L);
        // Runs after saveState, so listeners receive the new snapshot notification before the
        // result task.
        this.sendResult(processed);
        Logger.info(TAG, strings[2] + rootCodeBlockPlugins);
        Logger.verbose(TAG, strings[3]);
    }

    /**
     * Returns true at the first rule that evaluates to TRUE; a null result counts as no match. An
     * empty list returns false. The list itself must be non-null.
     */
    private static boolean anyMatch(List<TargetingRule> rules, SessionSettings settings) {
        Iterator<TargetingRule> ruleIterator = rules.iterator();

        Boolean match;
        do {
            if (!ruleIterator.hasNext()) {

                return false;
            }

            match = ruleIterator.next().evaluate(settings);
        } while(match == null || !match);

        return true;
    }

    /**
     * A null or empty list returns true; the first rule that yields null or FALSE returns false.
     * For example, [TRUE, null] gives false and [TRUE, TRUE] gives true.
     */
    static boolean allMatch(List<TargetingRule> rules, SessionSettings settings) {
        if (rules == null) {
            return true;
        } else {
            Iterator ruleIterator = rules.iterator();

            Boolean match;
            do {
                if (!ruleIterator.hasNext()) {
                    return true;
                }

                match = ((TargetingRule)ruleIterator.next()).evaluate(settings);
            } while(match != null && match);

            return false;
        }
    }

    /**
     * Walks the spec with a visitor that applies the experiment and session filters. The collector
     * holds the same two filter instances, so it sees the same filtering decisions. Its plugin set
     * is returned directly.
     */
    private static Set<String> collectKeys(ExperimentSpec spec,
                                           Set<Long> eligibleExperiments,
                                           SessionSettings sessionSettings) {
        PluginCollector collector = new PluginCollector();
        ExperimentFilter experimentFilter = new ExperimentFilter(eligibleExperiments);
        collector.experimentFilter = experimentFilter;
        SessionFilter sessionFilter = new SessionFilter(sessionSettings);
        collector.sessionFilter = sessionFilter;
        PluginVisitor collectPlugins = new PluginVisitor(collector);
        collectPlugins.addFilter(experimentFilter);
        collectPlugins.addFilter(sessionFilter);
        spec.accept(collectPlugins);

        return collector.plugins;
    }

    /**
     * Wires one shared set of filters, evaluators and processors into a pipeline, then visits the
     * spec once. The caller's maps, sets and list receive the output: active experiments,
     * variables, excluded ids, weights and metrics. All cross-references, including the
     * evaluator's link back to the pipeline, are set before spec.accept, because the traversal
     * depends on them.
     */
    private static void buildPipeline(
            ExperimentSpec spec,
            Map<Long, ExperimentRecord> knownExperiments,
            Map<Long, ExperimentRecord> activeExperiments,
            Map<String, FlaggedValue> attributes,
            Set<Long> disabledExperiments,
            Map<String, Long> weights,
            List<RuleSet> metrics,
            PipelineStats pipelineMetrics,
            Set<Long> eligibleExperiments,
            SessionSettings sessionSettings,
            String applicationKey,
            String userId,
            ParseContext sdk) {
        ExperimentProcessor experimentProcessor =
                new ExperimentProcessor(
                        knownExperiments,
                        activeExperiments,
                        disabledExperiments,
                        attributes,
                        weights,
                        metrics,
                        sdk
                );

        CompletionProcessor completeProcessor = new CompletionProcessor(null);
        CodeBlockProcessor codeBlockProcessor = new CodeBlockProcessor(pipelineMetrics);
        // Every visited node reaches the completion processor and the nested pair of experiment
        // and code-block processors.
        CompositeProcessor experimentCollector =
                new CompositeProcessor(
                        completeProcessor,
                        new CompositeProcessor(experimentProcessor, codeBlockProcessor)
                );

        SessionFilter sessionFilter = new SessionFilter(sessionSettings);
        CodeBlockEvaluator codeBlockEvaluator = new CodeBlockEvaluator();
        ExperimentEvaluator experimentEvaluator = new ExperimentEvaluator();
        ExperimentFilter experimentFilter = new ExperimentFilter(eligibleExperiments);
        CodeBlockFilter codeBlockFilter = new CodeBlockFilter();
        Pipeline pipeline =
                new Pipeline(
                        applicationKey,
                        userId,
                        experimentCollector
                );

        // Filters are applied in the order they are added here.
        pipeline.addFilter(sessionFilter);
        pipeline.addFilter(experimentFilter);
        pipeline.addFilter(codeBlockEvaluator);
        pipeline.addFilter(experimentEvaluator);
        pipeline.addFilter(codeBlockFilter);

        experimentEvaluator.codeBlockEvaluator = codeBlockEvaluator;
        experimentEvaluator.sessionFilter = sessionFilter;
        experimentEvaluator.experimentFilter = experimentFilter;

        codeBlockEvaluator.pipeline = pipeline;

        completeProcessor.sessionFilter = sessionFilter;
        completeProcessor.experimentFilter = experimentFilter;
        completeProcessor.experimentEvaluator = experimentEvaluator;

        codeBlockProcessor.experimentEvaluator = experimentEvaluator;

        experimentProcessor.codeBlockFilter = codeBlockFilter;
        experimentProcessor.experimentEvaluator = experimentEvaluator;

        spec.accept(pipeline);
    }

    /**
     * Fills the implicit values, experiment weights and metrics through a MetadataVisitor that
     * applies the session filter and then the tag rules. The processor holds the same tag rules
     * and filter instances.
     */
    private static void buildMetadata(ExperimentSpec spec,
                                      Map<String, FlaggedValue> implicitUnguardables,
                                      Map<String, Long> experimentWeights,
                                      List<RuleSet> metrics,
                                      SessionSettings sessionSettings,
                                      ParseContext sdk) {
        MetadataProcessor metadataRules = new MetadataProcessor(implicitUnguardables, experimentWeights, metrics, sdk);
        TagRules tagRules = new TagRules();
        metadataRules.tagRules = tagRules;
        SessionFilter filter = new SessionFilter(sessionSettings);
        metadataRules.sessionFilter = filter;

        spec.accept(new MetadataVisitor(metadataRules).addFilter(filter).addFilter(tagRules));
    }

    /**
     * Replaces unless every check favours the old state. It replaces when there is no old state,
     * the new weight is strictly greater, the old config is not an ExperimentSpec, or the session
     * or app version differs (null-safe). Old weight 4 with new weight 5 replaces; equal weights
     * replace only on one of the other conditions.
     */
    static boolean shouldReplace(SpecState oldState, SpecState newState) {
        return oldState == null || newState.getConfig().getWeight() > oldState.getConfig().getWeight() ||
                !(oldState.getConfig() instanceof ExperimentSpec) ||
                !Objects.equals(newState.getSessionId(), oldState.getSessionId()) ||
                !Objects.equals(newState.getAppVersion(), oldState.getAppVersion());
    }

    public synchronized void addCallback(StateListener callback) {
        this.callbacks.add(callback);
    }

    /**
     * The result is handled on the main thread through ResultTask. The messenger message carries
     * no arguments, only the checksum.
     */
    private synchronized void sendResult(ExperimentSnapshot result) {
        this.sdk.getPlatform().post(ThreadKind.MAIN, new ResultTask(this, result));
        this.messenger.send(strings[0], this.getChecksum(), new Object[0]);
    }

    /**
     * Posts a ChangeTask to the main thread rather than calling listeners on the caller's thread.
     */
    synchronized void notifyChanged() {
        this.sdk.getPlatform().post(ThreadKind.MAIN, new ChangeTask(this));
    }

    /**
     * Listener delivery is deferred to the main thread; the old and new snapshots are captured
     * now, so later swaps do not change what the task reports.
     */
    private synchronized void notifyStateChange(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, ChangeReason reason) {
        this.sdk.getPlatform().post(ThreadKind.MAIN, new SnapshotChangeTask(this, oldSnapshot, newSnapshot, reason));
    }

    /**
     * An identity check: the override store counts as active exactly when activeStore is not the
     * default instance.
     */
    final synchronized boolean isUsingOverride() {
        return activeStore != defaultStore;
    }

    public synchronized SpecState getCurrentState() {
        return this.activeStore.getState();
    }

    /**
     * An empty immutable set stands in when no snapshot exists.
     */
    public synchronized Set<Long> getKnownIds() {
        if (snapshot != null) {
            return snapshot.getExperimentIds();
        } else {
            return Collections.emptySet();
        }
    }

    public synchronized StateSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Filled once in the static initializer; handlers and log calls index it by position.
     */
    private static final String[] strings;
    static {
        // Each entry is decoded by XOR with a repeating five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int entry = 0; entry < encoded.length; entry++) {
            char[] chars = encoded[entry].toCharArray();
            int position = 0;
            // The key index is position modulo 5 and starts again at 0 for each entry, so each
            // entry decodes on its own.
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 88;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 34;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // Interned, so equal decoded entries share one String instance.
            decoded[entry] = new String(chars).intern();
        }
        strings = decoded;
    }
}
