package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry of the editable view properties: finds a view's setting by name, describes a view's properties for
 * the editor, and hooks the setters so that bindings hear when the app changes a value.
 */
class PickerConfigurator {
    private static final String TAG = PickerConfigurator.class.getSimpleName();
    // the keys ViewBinding reads a property description by
    private static final String NAME_KEY = ViewBinding.STRINGS[24];
    private static final String KIND_KEY = "kind";
    private static final String VALUE_KEY = ViewBinding.STRINGS[25];

    private static final class Entry {
        final Class<?> targetClass;
        final String name;
        final PickerSetting<?, ?, ?> setting;

        Entry(Class<?> targetClass, String name, PickerSetting<?, ?, ?> setting) {
            this.targetClass = targetClass;
            this.name = name;
            this.setting = setting;
        }
    }

    private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();

    /** The registry with every property the SDK knows; drawables come from the context's image source. */
    static PickerConfigurator createDefault(BindingContext context) {
        PickerConfigurator configurator = new PickerConfigurator();
        NumberPickerHelper.configure(configurator);
        AutoCompleteRegistrar.registerBindings(configurator);
        LinearLayoutHook.register(configurator);
        ViewPropertyBinder.bindImageDrawable(configurator, context);
        return configurator;
    }

    <S extends PickerSetting<?, ?, ?>> S register(S setting) {
        entries.add(new Entry(setting.getViewClass(), setting.getName(), setting));
        return setting;
    }

    void addAlias(Class<?> targetClass, String alias, PickerSetting<?, ?, ?> setting) {
        entries.add(new Entry(targetClass, alias, setting));
    }

    /** The setting of that name for the view, or null. */
    PickerSetting<?, ?, ?> findSetting(Object view, String name) {
        for (Entry entry : entries) {
            if (entry.name.equals(name) && entry.targetClass.isInstance(view)) {
                return entry.setting;
            }
        }
        return null;
    }

    /** The view's properties for the editor: name, kind and current value of each. */
    JSONArray describeProperties(View view) throws JSONException {
        JSONArray properties = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (Entry entry : entries) {
            if (!entry.targetClass.isInstance(view) || !seen.add(entry.name)) {
                continue;
            }
            JSONObject property = new JSONObject();
            property.put(NAME_KEY, entry.name);
            property.put(KIND_KEY, entry.setting.getKind().getJsonName());
            try {
                property.put(VALUE_KEY, entry.setting.read(view));
            } catch (ApptimizeException e) {
                Logger.debug(TAG, entry.name + ": " + e.getMessage());
                property.put(VALUE_KEY, JSONObject.NULL);
            }
            properties.put(property);
        }
        return properties;
    }

    /** Hooks each setting's setter, so that the factory's bindings hear of the app's own writes. */
    void installHooks(BindingFactory factory) {
        if (!Constants.isHookingAvailable()) {
            return;
        }
        try {
            Set<Method> hooked = new HashSet<Method>();
            for (Entry entry : entries) {
                Method method = entry.setting.getHookMethod();
                if (method != null && hooked.add(method)) {
                    Constants.hookMethod(method, new SetterHook(factory, entry.setting));
                }
            }
        } finally {
            Constants.finishHooking();
        }
    }

    /** A call of a hooked setter: the binding of the receiving view re-reads the value and re-applies its diff. */
    static final class SetterHook extends MethodHandler {
        final BindingFactory factory;
        final PickerSetting<?, ?, ?> setting;

        SetterHook(BindingFactory factory, PickerSetting<?, ?, ?> setting) {
            this.factory = factory;
            this.setting = setting;
        }

        @Override
        public void invoke(Method method, Object proxy, Object[] args) {
            if (!(proxy instanceof View)) {
                return;
            }
            Binding binding = factory.bindingFor((View) proxy);
            if (binding != null) {
                binding.onMethodHooked(setting, method);
            }
        }
    }
}
