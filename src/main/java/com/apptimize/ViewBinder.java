package com.apptimize;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root binder of a view tree (a screen, or a fragment's view): holds the changes as seen from above the root
 * view (the changes in force, the editor's preview styles, and the fragment's path step) and the root's binding.
 */
class ViewBinder implements Bindable {
    private final WeakReference<View> rootRef;
    private final BindingFactory factory;
    private List<PropertyMap> segments = new ArrayList<PropertyMap>();
    private List<RuleSet> styles = Collections.emptyList();
    private ViewModel diff = ViewModel.empty();
    private Binding root;

    ViewBinder(View rootView, BindingFactory factory) {
        this.rootRef = new WeakReference<View>(rootView);
        this.factory = factory;
    }

    /** Takes the applier's changes; the root binding applies them afresh. */
    void refresh(BindingApplier applier) {
        recompute(applier.getState());
        View view = rootRef.get();
        if (view == null) {
            return;
        }
        if (root == null) {
            root = factory.createBinding(view, this, 0);
        } else {
            applier.schedule(root);
        }
    }

    /** Takes the editor's preview styles; the tree re-applies its changes. */
    void applyStyles(ExperimentManager.StyleStore styleStore) {
        styles = styleStore.getStyles();
        recompute(factory.getState());
        if (root != null) {
            root.refresh();
        }
    }

    /** The tree is a fragment's view: its paths start with the fragment's step. Its root binding stays here. */
    void update(PropertyMap segment, BindingState state) {
        segments = new ArrayList<PropertyMap>(Collections.singletonList(segment));
        recompute(state);
        View view = rootRef.get();
        if (view == null) {
            return;
        }
        if (root == null) {
            root = factory.createBinding(view, this, 0);
        } else {
            root.update();
        }
        root.freeze();
    }

    /** The path steps above the root view. */
    List<PropertyMap> listAttributes() {
        return new ArrayList<PropertyMap>(segments);
    }

    /** The tree leaves the manager: no more changes, and every binding writes back the values they replaced. */
    void detach(BindingRemover remover) {
        diff = ViewModel.empty();
        styles = Collections.emptyList();
        remover.remove(this);
    }

    private void recompute(BindingState state) {
        List<RuleSet> ruleSets = new ArrayList<RuleSet>(state.getRuleSets());
        ruleSets.addAll(styles);
        ViewModel model = ViewModel.root(ruleSets, state.getRevision());
        for (PropertyMap segment : segments) {
            model = model.forChild(segment, null);
        }
        diff = model;
    }

    @Override
    public ViewModel getDiff() {
        return diff;
    }

    @Override
    public List<PropertyMap> getPath() {
        return listAttributes();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return root == null ? new JSONObject() : root.toJson();
    }

    @Override
    public void updateIfChanged(boolean force, Set<Bindable> diffs) {
        if (root != null) {
            root.updateIfChanged(force, diffs);
        }
    }

    @Override
    public void collectChildren(Set<Bindable> out) {
        if (root != null) {
            out.add(root);
            root.collectChildren(out);
        }
    }
}
