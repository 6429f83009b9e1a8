package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the binding tree: a view's binding, or the root binder above a view tree.
 */
interface Bindable {
    /** The visual changes as seen from this node. */
    ViewModel getDiff();

    /** The path steps from the root down to this node, as a new list the caller may change. */
    List<PropertyMap> getPath();

    JSONObject toJson() throws JSONException;

    /** Resets the values of bindings not in {@code diffs}, here and below (frozen ones only when forced). */
    void updateIfChanged(boolean force, Set<Bindable> diffs);

    /** Adds every binding below this node. */
    void collectChildren(Set<Bindable> out);
}
