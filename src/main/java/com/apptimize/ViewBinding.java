package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements Binding {

    private final WeakReference<View> viewRef;
    final PickerConfigurator matcher;
    private final ViewTaskDispatcher dispatcher;
    private final EventRecorder recorder;

    private Bindable parent;
    private Integer index;


    Map<PickerSetting<?, ?, ?>, Object> expectedValues;
    private final BindingFactory factory;

    /**
     * The child view bindings.
     */
    private List<Binding> children;

    /**
     * The most recently applied diff.
     */
    ViewModel diff;

    /**
     * The revision of the most recently applied diff.
     */
    private Integer revision = null;

    /**
     * Actions cached from the most recently applied diff.
     */
    private java.util.List<ViewAction> actions = new ArrayList<>();

    boolean suspended = false;

    /**
     * The settings whose hooks are currently being handled, so that handling a hook does not
     * re-enter itself for the same setting.
     */
    private Set<PickerSetting<?, ?, ?>> inFlight = new HashSet<>();

    public ViewBinding(View view, Bindable parent, Integer index, BindingFactory factory) {
        this.viewRef = new WeakReference<>(view);
        this.parent = parent;
        this.index = index;
        this.expectedValues = new HashMap<>();
        this.factory = factory;
        this.matcher = factory.getConfigurator();
        this.dispatcher = factory.getDispatcher();
        this.recorder = factory.getRecorder();
        this.children = new ArrayList<>();
        this.diff = ViewModel.empty();
    }

    @Override
    public void onAttached() {
        refresh();
        children = buildChildren();
    }

    @Override
    public void rebind(Bindable parent, Integer index) {
        if (!frozen) {
            this.parent = parent;
            this.index = index;
        }
        refresh();
    }

    /**
     * Once frozen, rebind no longer changes the parent and index of this binding.
     */
    private boolean frozen = false;

    @Override
    public void freeze() {
        this.frozen = true;
    }

    /**
     * Compute the collection of diffs that relate to this view.
     */
    private ViewModel computeDiff() {
        View view = viewRef.get();
        if (view == null) {
            return ViewModel.empty();
        }
        return parent.getDiff().forChild(createDescriptor(view), new ViewPropertyContext(matcher, view, expectedValues));
    }

    @Override
    public void refresh() {
        applyDiff(computeDiff());
    }

    /**
     * Apply diffs to the view.
     */
    private void applyDiff(ViewModel diff) {
        // Nothing to do if both the old and the new diff are empty.
        if (this.diff.isEmpty() && diff.isEmpty()) {
            return;
        }

        DebugLogger.logEntry(STRINGS[5] + index + STRINGS[7] + this.diff.getEvents().size(), viewRef.get());
        this.diff = diff;

        // Refresh the children and record the diff's events.
        for (Binding child : children) {
            child.refresh();
        }
        for (DiffEvent m : this.diff.getEvents()) {
            DebugLogger.logPlain(STRINGS[6], m);
            recorder.record(m.getEvent());
        }

        // Cache other state.
        actions = this.diff.getActions();

        // Install the listener.
        installListener();

        // Update our revision.
        this.revision = diff.getRevision();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * Create a new list of children.
     *
     * @return A list of children.
     */
    protected List<Binding> buildChildren() {
        List<Binding> children = new ArrayList<>();

        View view = viewRef.get();
        if (view == null) {
            return children;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, len = group.getChildCount(); i < len; i++) {
                // Only children accepted by the factory get a binding.
                if (factory.shouldBind(group.getChildAt(i))) {
                    children.add(factory.createBinding(group.getChildAt(i), this, i));
                }
            }
        }
        return children;
    }


    @Override
    public void updateChildren() {
        // Now, update the children.
        List<Binding> oldChildren = children;
        children = buildChildren();
        Set<Bindable> diffs = new HashSet<>();
        collectChildren(diffs);
        for (Binding child : oldChildren) {
            child.updateIfChanged(false, diffs);
        }
    }

    @Override
    public void collectChildren(Set<Bindable> out) {
        for (Binding binding : children) {
            out.add(binding);
            binding.collectChildren(out);
        }
    }

    /**
     * Generate the json for sending the view hierarchy to the server.
     *
     * @return The json for this binding.
     */
    private JSONObject buildJson() throws JSONException {
        dispatcher.beginSnapshot();
        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject json = buildViewJson(view);
        JSONArray jsonChildren = new JSONArray();
        JSONArray propertyJson = matcher.describeProperties(view);
        applyViewValues(view, propertyJson);
        if (propertyJson.length() == 0) {
            Logger.warn(TAG, STRINGS[9] + view.getClass().getName());
        }
        for (Bindable child : children) {
            jsonChildren.put(child.toJson());
        }

        json.put(STRINGS[11], jsonChildren);
        json.put(STRINGS[10], propertyJson);
        return json;

    }

    private void applyViewValues(View view, JSONArray json) throws JSONException {
        // Now apply the diff, if any, to this view's json.
        for (int i = 0; i < json.length(); i++) {
            JSONObject propertyDescriptor = json.getJSONObject(i);
            // Get the value from this property
            Object value;
            PickerSetting<?, ?, ?> key = matcher.findSetting(view, propertyDescriptor.getString(STRINGS[24]));
            if (expectedValues.containsKey(key)) {
                value = expectedValues.get(key);
            } else {
                value = propertyDescriptor.get(STRINGS[25]);
            }
            // Set the value
            propertyDescriptor.put(STRINGS[23], value);
        }
    }

    @Override
    public ViewModel getDiff() {
        return diff;
    }

    @Override
    public List<PropertyMap> getPath() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        List<PropertyMap> out = parent.getPath();
        out.add(createDescriptor(view));
        return out;
    }

    protected PropertyMap createDescriptor(View view) {
        return MapUtils.forClass(view.getClass(), STRINGS[3], index);
    }

    /**
     * Send the view description for a single view to the server.
     */
    private JSONObject buildViewJson(View view) throws JSONException {
        Point mapOffset = ViewMeasures.offsetOf(view);

        JSONObject json = new JSONObject();
        if (BuildConfig.verboseViewInfo) {
            json.put(STRINGS[21], JSONObject.quote(view.toString()));
        }
        // Basic view info:
        json.put(STRINGS[18], view.getLeft() + mapOffset.x);
        json.put(STRINGS[16], view.getClass().getName());
        json.put(STRINGS[15], PropertyMap.toJsonArray(getPath()));
        json.put(STRINGS[17], getClickableTypes(view));

        json.put(STRINGS[14], buildSubviewJson(view));

        json.put(STRINGS[20], view.getWidth());
        json.put(STRINGS[13], view.getTop() + mapOffset.y);
        json.put(STRINGS[12], view.getHeight());
        json.put(STRINGS[19], ViewMeasures.countOf(view));
        if (view instanceof ViewGroup) {
            json.put(STRINGS[22], ViewGroupInfo.describe((ViewGroup) view));
        }
        return json;
    }

    /**
     * Build the JSONObject describing the state of a single view.
     *
     * @param view The view to be built.
     * @return The JSONObject describing the view.
     */
    private JSONObject buildSubviewJson(View view) {

        return new ViewStateJson(this, view);
    }

    /**
     * Get the types of clicks available for a view.
     *
     * @param view The view.
     * @return The types of click available for a view.
     */
    protected JSONArray getClickableTypes(View view) {
        JSONArray clickableTypes = new JSONArray();
        if (view.isClickable()) {
            clickableTypes.put(STRINGS[8]);
        }
        return clickableTypes;
    }

    private void resetValues() {
        applyExpectedValues(Collections.<PickerSetting>emptySet());
    }

    @Override
    public void reset() {
        resetValues();
    }

    /*
     * Applies every expected value whose current value on the view differs, except for the
     * settings in the given collection.
     */
    void applyExpectedValues(Collection<PickerSetting> ignore) {
        dispatcher.beginApply();
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        boolean oldSuspended = suspended;
        suspended = true;
        try {
            if (!expectedValues.isEmpty()) {
                for (Map.Entry<PickerSetting<?, ?, ?>, Object> entry : expectedValues.entrySet()) {
                    PickerSetting<?, ?, ?> property = entry.getKey();
                    if (ignore.contains(property)) {
                        // Skip settings the caller asked to ignore.
                        continue;
                    }

                    boolean needsUpdate;

                    // Figure out if we're going to need a new value
                    try {
                        needsUpdate = !JsonUtil.valuesEqual(property.read(view), entry.getValue());
                    } catch (ApptimizeException ae) {
                        // Error fetching current value
                        Logger.error(TAG, STRINGS[1] + property.getName(), ae);
                        needsUpdate = true;
                    } catch (JSONException je) {
                        // Error converting current value to JSON
                        Logger.error(TAG, STRINGS[0] + property.getName(), je);
                        needsUpdate = true;
                    }

                    // Only send updates for things that have to change.
                    if (needsUpdate) {
                        dispatcher.postUpdate(view, new PropertyRunnable(this, property, view, entry.getValue()));
                    }
                }
            }
        } finally {
            suspended = oldSuspended;
        }
    }

    private void scheduleValueUpdate(PickerSetting setting) {
        // If we're in here on the wrong thread something has gone wrong.
        if (!DeviceAppUtils.isOnMainThread()) {
            throw new IllegalStateException(STRINGS[4]);
        }
        if (!expectedValues.containsKey(setting)) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        dispatcher.postRead(new PropertyReadTask(this, setting, view));
    }

    /**
     * Install the listener task for the view associated with this binding.
     */
    private void installListener() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        dispatcher.postApply(view, new ApplyViewPropertiesTask(this, view));
    }

    @Override
    public void onMethodHooked(PickerSetting setting, Method method) {
        if (suspended || inFlight.contains(setting)) {
            return;
        }
        try {
            inFlight.add(setting);
            if (BuildConfig.checkRecursion) {
                RecursionChecker.checkNoRecursion(setting, method);
            }
            scheduleValueUpdate(setting);
            // Refresh the diff.
            refresh();
        } finally {
            inFlight.remove(setting);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void updateIfChanged(boolean force, Set<Bindable> diffs) {
        if (frozen && !force) {
            return;
        }

        // Reset the values unless this binding is still among the current bindings.
        if (!diffs.contains(this)) {
            resetValues();
        }
        // Recurse to all of our children to reset them as well.
        for (Bindable child : children) {
            child.updateIfChanged(false, diffs);
        }
    }

    @Override
    public void sendStartEvents() {
        for (ViewAction action : actions) {
            if (action.getType().equals(STRINGS[2])) {
                recorder.record(action.getEvent());
            }
        }
    }

    @Override
    public void sendEndEvents() {
        for (ViewAction action : actions) {
            if (action.getType().equals(STRINGS[26])) {
                recorder.record(action.getEvent());
            }
        }

    }

    static final String[] STRINGS = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
    };

    static final String TAG = ViewBinding.class.getSimpleName();
}
