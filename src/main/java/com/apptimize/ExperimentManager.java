package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the visual changes of the current experiments (and the editor's preview) to the screen on show: binds
 * the root view of each resumed Activity and of each fragment's view, and re-applies when the changes change.
 */
class ExperimentManager implements StateListener, ActivityLifecycleListener {
    static final String TAG = ExperimentManager.class.getSimpleName();
    // the preview message's key for its changes: a name the empty tables hide, like the message's type
    private static final String CHANGES_KEY = "";

    static int mode;
    static int flowCounter;

    /** Loads the visual changes of the engine's current state. */
    static final class RuleStore {
        private final StateManager stateManager;

        RuleStore(StateManager stateManager) {
            this.stateManager = stateManager;
        }

        List<RuleSet> load() {
            StateSnapshot snapshot = stateManager == null ? null : stateManager.getSnapshot();
            return snapshot == null ? Collections.<RuleSet>emptyList() : snapshot.getMetrics();
        }
    }

    /**
     * Passes changes whose images are loaded; for others it asks for the images once, and applies when that load has
     * ended (an image that could not load is left out). A stored image has the images asked for again.
     */
    final class Validator {
        private List<RuleSet> requested;
        private volatile List<RuleSet> loaded;

        boolean validate(final List<RuleSet> ruleSets) {
            if (images == null || images.isCached(ruleSets)) {
                return true;
            }
            synchronized (this) {
                if (ruleSets.equals(requested)) {
                    return ruleSets.equals(loaded);
                }
                requested = ruleSets;
            }
            final RefreshTask refresh = new RefreshTask(ExperimentManager.this, null);
            images.loadImages(ruleSets, new BaseRunnable() {
                @Override
                public void run() {
                    loaded = ruleSets;
                    refresh.onComplete();
                }
            });
            return false;
        }

        synchronized void notifyStored(URI uri) {
            requested = null;
            loadExperiments(true);
        }
    }

    /** The editor's preview changes ("styles") and their version. */
    static final class StyleStore {
        private int version;
        private List<RuleSet> styles = Collections.emptyList();

        synchronized Integer getVersion() {
            return version;
        }

        synchronized int nextVersion() {
            return ++version;
        }

        synchronized List<RuleSet> getStyles() {
            return styles;
        }

        synchronized void setStyles(List<RuleSet> styles) {
            this.styles = styles == null ? Collections.<RuleSet>emptyList()
                    : Collections.unmodifiableList(new ArrayList<RuleSet>(styles));
        }
    }

    /** A bound screen: its key and the binder of its root view. */
    static final class ScreenState {
        private final String key;
        final ViewBinder binder;

        ScreenState(String key, ViewBinder binder) {
            this.key = key;
            this.binder = binder;
        }

        String key() {
            return key;
        }
    }

    final RuleStore store;
    final Validator validator;
    final BindingApplier applier;
    final ActivityScheduler notifier;
    final StyleStore styleStore = new StyleStore();
    final BindingState state = new BindingState();
    final EventRecorder tracker;
    // the host app's own analytics calls, through hooks
    final PropertyTracker propertyTracker;
    final MethodHookManager hookManager;
    final FragmentTracker fragmentTracker = new FragmentTracker(this);
    final Map<Object, Boolean> visibleFragments = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    volatile boolean checkVisibility;

    private final ImageLoader images;
    private final BindingFactory factory;
    private final NodeVisitor visitor;
    private final BindingRemover remover;
    final ViewHooker hooker;
    final ViewGroupPatcher patcher;
    private final Map<View, ScreenState> screens = new WeakHashMap<View, ScreenState>();
    private final Map<View, ViewBinder> fragmentBinders = new WeakHashMap<View, ViewBinder>();

    /**
     * @param stateManager the engine whose visual changes apply (null: none)
     * @param imageLoader  the source of images for drawable properties (null: none)
     * @param monitor      tells of resumed and paused activities (null: only {@link #setWysiwyg} binds screens)
     * @param notifier     runs work on the main thread
     * @param session      hears of the changes shown (null: they are only logged)
     */
    ExperimentManager(Context context, ParseContext parseContext, StateManager stateManager, ImageLoader imageLoader,
                      ActivityMonitor monitor, ActivityScheduler notifier, SessionCore session) {
        this.images = imageLoader;
        this.notifier = notifier;
        this.store = new RuleStore(stateManager);
        this.validator = new Validator();
        ViewTaskDispatcher dispatcher = new ViewTaskDispatcher();
        this.applier = new BindingApplier(state, dispatcher);
        this.visitor = new NodeVisitor(dispatcher);
        this.remover = new BindingRemover(dispatcher);
        this.tracker = new EventRecorder(session);
        this.propertyTracker = new PropertyTracker(tracker);
        this.hookManager = new MethodHookManager(tracker, "track", TAG);
        PickerConfigurator configurator = PickerConfigurator.createDefault(new BindingContext(imageLoader));
        this.factory = new BindingFactory(configurator, dispatcher, tracker, state);
        this.hooker = new ViewHooker(factory, context.getClassLoader(), parseContext);
        factory.hooker = hooker;
        this.patcher = new ViewGroupPatcher(factory);
        if (stateManager != null) {
            stateManager.addCallback(this);
        }
        if (monitor != null) {
            monitor.addListener(this);
        }
        loadExperiments(true);
    }

    /** Later, on the main thread: puts the current changes in force; refreshes every binder when asked to. */
    void loadExperiments(boolean applyImmediately) {
        notifier.schedule(new ApplyExperimentsTask(this, applyImmediately));
    }

    /** The binders of every bound screen and fragment view. */
    synchronized List<ViewBinder> getViewBinders() {
        List<ViewBinder> binders = new ArrayList<ViewBinder>();
        for (ScreenState screen : screens.values()) {
            binders.add(screen.binder);
        }
        binders.addAll(fragmentBinders.values());
        return binders;
    }

    /** Every binding of every binder applies itself afresh. */
    void update() {
        for (ViewBinder binder : getViewBinders()) {
            visitor.visit(binder);
        }
    }

    synchronized boolean isTracked(Activity activity) {
        View root = ViewMeasures.forActivity(activity);
        return root != null && screens.containsKey(root);
    }

    /** The bound screen of the Activity, or null. */
    synchronized ScreenState stateFor(Activity activity) {
        View root = ViewMeasures.forActivity(activity);
        return root == null ? null : screens.get(root);
    }

    /** The key of an Activity's screen. */
    String currentKey(Activity activity) {
        return activity.getClass().getName();
    }

    /** The screen with this root is on show: binds it (a new screen under the tracker's current key) and applies. */
    void updateCurrent(ScreenState screen, View root) {
        if (root == null) {
            return;
        }
        synchronized (this) {
            if (screen == null) {
                screen = screens.get(root);
            }
            if (screen == null) {
                screen = new ScreenState(tracker.getCurrent(), new ViewBinder(root, factory));
                screens.put(root, screen);
            }
        }
        screen.binder.refresh(applier);
        sendEvents(screen.binder, true);
    }

    /** The binder for a fragment's view: the one it has, or a new one whose paths start with the fragment's step. */
    synchronized ViewBinder resolveChanges(Object fragment, View root, Integer pageAdapterPosition) {
        ViewBinder binder = fragmentBinders.get(root);
        if (binder == null) {
            binder = new ViewBinder(root, factory);
        }
        fragmentTracker.dispatch(fragment, pageAdapterPosition == null ? 0 : pageAdapterPosition, binder);
        return binder;
    }

    /** Keeps the fragment view's binder; null drops the view's binder and writes back what it changed. */
    void applyChanges(ViewBinder binder, View root) {
        ViewBinder old;
        synchronized (this) {
            old = binder == null ? fragmentBinders.remove(root) : fragmentBinders.put(root, binder);
        }
        if (old != null && old != binder) {
            old.detach(remover);
        }
    }

    void forgetFragment(Object fragment, Integer pageAdapterPosition) {
        if (fragmentTracker.forget(fragment)) {
            Logger.debug(TAG, fragment.getClass().getName() + " @" + pageAdapterPosition);
        }
        visibleFragments.remove(fragment);
    }

    /** A fragment created its view: the view gets the fragment's changes, later on the main thread. */
    void onFragmentViewCreated(Object fragment, View root, Integer pageAdapterPosition) {
        notifier.schedule(new FragmentRunnable(this, fragment, root, pageAdapterPosition));
    }

    /** A fragment became visible or hidden; from now on only visible fragments get changes. */
    void setFragmentVisible(Object fragment, boolean visible) {
        visibleFragments.put(fragment, visible);
        checkVisibility = true;
    }

    /** The editor previews changes on the Activity: its screen is bound, then the changes apply as styles. */
    void setWysiwyg(Activity activity, JSONObject data) {
        List<RuleSet> styles;
        try {
            JSONArray changes = data.optJSONArray(CHANGES_KEY);
            styles = changes == null ? Collections.<RuleSet>emptyList() : RuleSet.listFromJson(changes);
        } catch (JSONException e) {
            Logger.error(TAG, "bad preview", e);
            return;
        }
        new ActivityResumeHandler(this).onActivity(activity);
        notifier.schedule(new StyleUpdateTask(this, styleStore.nextVersion(), styles));
    }

    private static void sendEvents(ViewBinder binder, boolean start) {
        Set<Bindable> all = new LinkedHashSet<Bindable>();
        binder.collectChildren(all);
        for (Bindable bindable : all) {
            if (bindable instanceof Binding) {
                if (start) {
                    ((Binding) bindable).sendStartEvents();
                } else {
                    ((Binding) bindable).sendEndEvents();
                }
            }
        }
    }

    // StateListener

    @Override
    public void onResult(ExperimentSnapshot result) {
        // The snapshot change that follows a result carries the visual changes.
    }

    @Override
    public void onStateChanged() {
        // The engine reloads the state and reports the new snapshot.
    }

    @Override
    public void onSnapshotChanged(StateSnapshot oldSnapshot, StateSnapshot newSnapshot, ChangeReason reason) {
        loadExperiments(true);
    }

    // ActivityLifecycleListener

    @Override
    public void onActivityResumed(Activity activity) {
        new ActivityResumeHandler(this).onActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ScreenState screen = stateFor(activity);
        if (screen != null) {
            sendEvents(screen.binder, false);
        }
    }

    @Override
    public void onAppChanged() {
        notifier.schedule(new ForwardingRunnable(this));
    }
}
