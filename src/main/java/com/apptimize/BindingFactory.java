package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the binding of each view, one per view, and holds what the bindings share: the property registry, the
 * main-thread queue, the event recorder and the changes in force.
 */
class BindingFactory {
    /** Whether platforms before M also get the add/remove hooks of newer ones (see ViewGroupPatcher). */
    static boolean hookAllOnLegacy;

    private final PickerConfigurator configurator;
    private final ViewTaskDispatcher dispatcher;
    private final EventRecorder recorder;
    private final BindingState state;
    private final HookSettings settings = new HookSettings();
    private final AdapterViewApplier adapterApplier;
    private final Map<View, Binding> bindings = new WeakHashMap<View, Binding>();

    /** Registers each new view with it, when set. */
    ViewHooker hooker;

    BindingFactory(PickerConfigurator configurator, ViewTaskDispatcher dispatcher, EventRecorder recorder, BindingState state) {
        this.configurator = configurator;
        this.dispatcher = dispatcher;
        this.recorder = recorder;
        this.state = state;
        this.adapterApplier = new AdapterViewApplier(dispatcher);
        configurator.installHooks(this);
    }

    PickerConfigurator getConfigurator() {
        return configurator;
    }

    ViewTaskDispatcher getDispatcher() {
        return dispatcher;
    }

    EventRecorder getRecorder() {
        return recorder;
    }

    HookSettings getSettings() {
        return settings;
    }

    BindingState getState() {
        return state;
    }

    /** Whether the view gets a binding: every view but the placeholders that replace themselves. */
    boolean shouldBind(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    /**
     * The view's binding under the given parent: the existing one, moved there, or a new one, attached (an adapter
     * view's once its children are laid out).
     */
    Binding createBinding(View view, Bindable parent, int index) {
        Binding binding;
        synchronized (this) {
            binding = bindings.get(view);
        }
        if (binding != null) {
            binding.rebind(parent, index);
            return binding;
        }
        if (view instanceof AdapterView) {
            AdapterViewNode node = new AdapterViewNode(view, parent, index, this);
            remember(view, node);
            adapterApplier.schedule(node);
            return node;
        }
        binding = new ViewBinding(view, parent, index, this);
        remember(view, binding);
        binding.onAttached();
        return binding;
    }

    private void remember(View view, Binding binding) {
        synchronized (this) {
            bindings.put(view, binding);
        }
        if (hooker != null) {
            hooker.registerView(view);
        }
    }

    /** The view's binding, or null. */
    synchronized Binding bindingFor(View view) {
        return bindings.get(view);
    }
}
