package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Public entry of the SDK: holds the running session, its kill switch, the app's static calls and the listener types an app implements.
 */
public class Apptimize {

    static final String logTag = Apptimize.class.getSimpleName();

    // The running session; null until the SDK has been started.
    static volatile ApptimizeSession core;

    // Kill switch and log gate of this process; null until the SDK has been started.
    static volatile SdkStateCache guard;

    // Receives value updates once the session runs; before that they wait in pendingValues.
    static volatile SessionCore deferredWriter;

    // Values set before the session was started, keyed like the session's stored values.
    static final Map<String, String> pendingValues = Collections.synchronizedMap(new HashMap<String, String>());

    // Control-flow flags (never set).
    static boolean flowFlag;
    static boolean x;
    static boolean flag;
    static boolean writeThrough;

    // Logs why the SDK turns itself off in this process.
    static void logDisabled(String message) {
        Logger.warn(logTag, message);
    }

    // The device was put on the remote list: fetch the configuration again.
    static void refresh() {
        ApptimizeSession session = core;
        if (session != null && session.getCore() != null) {
            session.getCore().refresh();
        }
    }

    // Start properties that point the SDK at its dashboard's command channel ("tcp://host:port").
    static final String DASHBOARD_ENDPOINT_PROPERTY = "apptimize_dashboard_endpoint";
    // Start property holding the data token that a clipboard pairing must match.
    static final String PAIRING_TOKEN_PROPERTY = "apptimize_pairing_token";

    /**
     * Starts the SDK for this app: creates its parts, joins them and initializes the session. The parts
     * that reach a server ask the start properties for where it is.
     */
    public static synchronized ApptimizeSession setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        if (core != null) {
            return core;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final ApptimizeOptions opts = options != null ? options : new ApptimizeOptions();
        final Properties props = properties != null ? properties : new Properties();
        // The poll and sync intervals (null: the defaults); a bad number stops the start here.
        final Long pollMs = ApptimizeSession.getPollIntervalMs(props);
        final Long syncMs = ApptimizeSession.getSyncIntervalMs(props);

        Settings settings = Settings.getInstance();
        ParseContext parseContext = new ParseContext(app, opts, settings);
        DatabaseHolder primary = new DatabaseHolder(app, "apptimize_primary");
        DatabaseHolder secondary = new DatabaseHolder(app, "apptimize_secondary");
        KeyValueStore.getInstance().init(app);
        String deviceUserId = DeviceAppUtils.getOrLoadStoredValue(app, parseContext);

        AsyncExecutor executor = new AsyncExecutor(SharedExecutors.background);
        EventUploader eventUploader = new EventUploader(primary, new RequestFactory(props, appKey), new EventScheduler(),
                parseContext, new StoreLock(primary), executor);
        EventManager eventManager = new EventManager(primary, parseContext);
        ImageLoader imageLoader = new ImageLoader(app, new TaskRunner(SharedExecutors.background), SharedExecutors.background,
                new OperationLog(), parseContext);
        final StateManager[] engine = new StateManager[1];
        final SessionCore[] session = new SessionCore[1];
        // Processes a spec again in the engine's active store (the preview in override mode, the stored state on revert).
        SpecRecorder recorder = new SpecRecorder() {
            @Override
            public void record(ExperimentSpec spec, String sessionId, String eventId, boolean force) {
                engine[0].storeEvent(spec, sessionId, eventId, true, eventManager.getSnapshot(), new HashSet<Long>(), force,
                        session[0].getSessionSettings(), null);
            }
        };
        StateManager stateManager = new StateManager(new StateStore(primary, parseContext, false), primary, secondary,
                Collections.<SpecProcessor>singletonList(imageLoader), recorder, new StatsTracker(), new Sampler(),
                appKey, deviceUserId, appKey, parseContext, new Clock());
        engine[0] = stateManager;

        SessionCore sessionCore = new SessionCore(app, parseContext, appKey, ApptimizeSession.resolveRegion(props), deviceUserId,
                stateManager, eventManager, eventUploader);
        session[0] = sessionCore;
        stateManager.addCallback(sessionCore);
        eventUploader.session = sessionCore;
        if (syncMs != null) {
            eventUploader.uploadDelayMs = syncMs;
        }
        DebugLogger.initialize(parseContext, app, sessionCore, new Uploader(eventUploader));

        ServiceClient serviceClient = new ServiceClient(settings, app, new Dispatcher(SharedExecutors.background));
        SessionController controller = new SessionController(serviceClient);
        EventDispatcher eventDispatcher = new EventDispatcher(appKey, DeviceAppUtils.getAppVersionName(app), deviceUserId,
                props.getProperty(DASHBOARD_ENDPOINT_PROPERTY), new ConnectionSettings(15000, 5000), sessionCore,
                new VariableStore(sessionCore), parseContext, !opts.isEnabled());
        eventDispatcher.attach(controller);
        eventDispatcher.setListener(sessionCore.commands);

        final ApptimizeSession apptimizeSession = new ApptimizeSession(sessionCore, eventDispatcher, parseContext, app, appKey,
                primary, secondary, opts, props, opts.isEnabled());
        apptimizeSession.initialize();
        guard = new SdkStateCache(app, parseContext, true, true);
        RolloutManager.initialize(app, DeviceIds.getDeviceId(), new RolloutPolicy(false, false));
        final EventDispatcher dashboard = eventDispatcher;
        SdkBootstrap bootstrap = new SdkBootstrap(app, parseContext, appKey, props.getProperty(PAIRING_TOKEN_PROPERTY), new ApplicationRunnableProvider() {
            @Override
            public Runnable provide(String key, String deviceHash) {
                return new Runnable() {
                    @Override
                    public void run() {
                        dashboard.start();
                    }
                };
            }
        }, opts, props);

        ActivityMonitor monitor = new ActivityMonitor(app);
        ActivityScheduler scheduler = new ActivityScheduler(monitor);
        ExperimentManager experimentManager = new ExperimentManager(app, parseContext, stateManager, imageLoader, monitor,
                scheduler, sessionCore);
        ScreenshotManager screenshotManager = new ScreenshotManager(appKey, scheduler, props);
        screenshotManager.setMessageHandler(new EditorMessageHandler(experimentManager, screenshotManager, imageLoader, scheduler));
        imageLoader.setListener(screenshotManager);
        imageLoader.notifier = experimentManager.validator;

        if (BuildConfig.TRACE_ENABLED) {
            TraceWriter.getInstance(app);
        }
        stateManager.start();
        eventUploader.start();
        long poll = pollMs != null ? pollMs : SdkConfig.DEFAULT.getPollInterval();
        SharedExecutors.scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                eventUploader.sendConfigRequest();
            }
        }, poll, poll, TimeUnit.MILLISECONDS);
        serviceClient.bind();
        controller.start();
        screenshotManager.start();

        bootstrap.finishInit();
        deferredWriter = sessionCore;
        synchronized (pendingValues) {
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                sessionCore.write(UpdateKind.PUT, entry.getKey(), entry.getValue());
            }
            pendingValues.clear();
        }
        core = apptimizeSession;
        return apptimizeSession;
    }

    // The value of the boolean variable with this name: false without one, or while the SDK is turned off.
    public static boolean getBooleanValue(String name) {
        return new BooleanVariable(name, options()).getValue();
    }

    // The value of the number variable with this name: the default without one, or while the SDK is turned off.
    public static double getDoubleValue(String name, double defaultValue) {
        return new DoubleVariable(defaultValue, name, options()).getValue();
    }

    // The value of the string variable with this name: the default without one, or while the SDK is turned off.
    public static String getStringValue(String name, String defaultValue) {
        return new StringVariable(defaultValue, name, options()).getValue();
    }

    // Runs the session's variant of the code-block test (its baseline without one) and gives back the RuntimeException it ended with.
    public static RuntimeException runTest(String testName, ApptimizeTest test) {
        return new TestErrorVariable(test, testName, options()).getValue();
    }

    // Stores the id among the session's values; before the start it waits, and the start writes it.
    public static void storeId(String id) {
        new IdRunnable(id).run();
    }

    // One of the session's stored values (null before the start, or while the SDK is turned off).
    public static Object getStoredValue(String name) {
        return new AttributeRequest(name).getValue();
    }

    // The running session's options, or null before the start.
    static ApptimizeOptions options() {
        ApptimizeSession session = core;
        return session != null ? session.getOptions() : null;
    }

    /**
     * Told each time the app takes part in an experiment's variable or code block.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /**
     * Told each time a code-block test runs one of its variants.
     */
    public interface OnTestRunListener {
        void onTestRun(String testName, String variantName);
    }

    /**
     * Told when the device enters or leaves an experiment.
     */
    public interface OnTestEnrollmentChangedListener {
        void onEnrollmentChanged(ApptimizeTestInfo testInfo, boolean enrolled);
    }

    /**
     * Told each time the experiments have been processed for this device.
     */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
