package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * Resolves the keys of a path condition that a view's path step lacks from the view's own properties, taking the
 * value the view had before the SDK changed it where there is one.
 */
class ViewPropertyContext implements ValueResolver {
    private static final String TAG = ViewPropertyContext.class.getSimpleName();

    private final PickerConfigurator configurator;
    private final View view;
    private final Map<PickerSetting<?, ?, ?>, Object> expectedValues;

    ViewPropertyContext(PickerConfigurator configurator, View view, Map<PickerSetting<?, ?, ?>, Object> expectedValues) {
        this.configurator = configurator;
        this.view = view;
        this.expectedValues = expectedValues;
    }

    @Override
    public Object resolve(String key) {
        PickerSetting<?, ?, ?> setting = configurator.findSetting(view, key);
        if (setting == null) {
            return null;
        }
        if (expectedValues.containsKey(setting)) {
            return expectedValues.get(setting);
        }
        try {
            return setting.read(view);
        } catch (Exception e) {
            Logger.debug(TAG, key + ": " + e.getMessage());
            return null;
        }
    }
}
