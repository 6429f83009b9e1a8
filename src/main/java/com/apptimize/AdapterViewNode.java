package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * The binding of an adapter view: its children are indexed by adapter position, and are re-bound after each
 * layout, since the adapter recycles them.
 */
class AdapterViewNode extends ViewBinding {
    private final BindingFactory factory;

    AdapterViewNode(View view, Bindable parent, Integer index, BindingFactory factory) {
        super(view, parent, index, factory);
        this.factory = factory;
        view.addOnLayoutChangeListener(new AdapterNodeManager(this));
    }

    @Override
    protected List<Binding> buildChildren() {
        List<Binding> children = new ArrayList<Binding>();
        View view = getViewRef().get();
        if (!(view instanceof AdapterView)) {
            return children;
        }
        AdapterView<?> adapterView = (AdapterView<?>) view;
        int first = adapterView.getFirstVisiblePosition();
        for (int i = 0, len = adapterView.getChildCount(); i < len; i++) {
            View child = adapterView.getChildAt(i);
            if (factory.shouldBind(child)) {
                children.add(factory.createBinding(child, this, first + i));
            }
        }
        return children;
    }
}
