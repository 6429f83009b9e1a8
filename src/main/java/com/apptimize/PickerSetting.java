package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * One editable property of a view class (V: view, T: the view's value, J: the editor's value): reads it from and
 * writes it to a real View.
 */
class PickerSetting<V, T, J> {
    private final String name;
    private final PropertyKind kind;
    private final PickerValidator validator;
    private final PickerBinding binding;
    private final Class<?> viewClass;

    private PickerSetting(String name, PropertyKind kind, PickerValidator validator, PickerBinding binding, Class<?> viewClass) {
        this.name = name;
        this.kind = kind;
        this.validator = validator;
        this.binding = binding;
        this.viewClass = viewClass;
    }

    static PickerSetting<View, Object, Object> create(String name, PropertyKind kind, PickerValidator validator, PickerBinding binding) {
        return new PickerSetting<View, Object, Object>(name, kind, validator, binding, binding.getViewClass());
    }

    /** A setting over a custom accessor, for views of the given class. */
    static <V extends View> PickerSetting<V, Object, Object> create(String name, PropertyAdapters.Adapter adapter, Class<V> viewClass) {
        return new PickerSetting<V, Object, Object>(name, adapter.kind(), new PickerValidator(), adapter, viewClass);
    }

    String getName() {
        return name;
    }

    PropertyKind getKind() {
        return kind;
    }

    Class<?> getViewClass() {
        return viewClass;
    }

    /** The view's current value, as the editor and the diffs see it. */
    Object read(View view) throws JSONException, ApptimizeException {
        checkView(view);
        return kind.toJson(binding.get(view));
    }

    /** Writes a value from a diff (or a value read before) to the view. */
    void write(View view, Object value) throws JSONException, ApptimizeException {
        checkView(view);
        binding.set(view, kind.fromJson(validator.validate(value)));
    }

    private void checkView(View view) throws ApptimizeException {
        if (!viewClass.isInstance(view)) {
            throw new ApptimizeException(name + ": not a " + viewClass.getName());
        }
    }

    /** The method whose calls change the value, or null. */
    Method getHookMethod() {
        return binding.getHookMethod();
    }

    /** Makes this setting known under another name too, for objects of the given class. */
    PickerSetting<V, T, J> alias(PickerConfigurator registry, String alias, Class<?> targetClass) {
        registry.addAlias(targetClass, alias, this);
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
