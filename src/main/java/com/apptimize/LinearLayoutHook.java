/*
 * Builds one picker setting that reaches LinearLayout views through an adapted property accessor,
 * and registers it with the given configurator under KEY.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class LinearLayoutHook {
    static final String TAG = LinearLayoutHook.class.getSimpleName();
    private static final String KEY = "";
    /**
     * The manager must not be null, because register is called on it directly.
     */
    public static void register(PickerConfigurator manager) {

        PickerSetting<?, ?, ?> setting = PickerSetting.create(KEY, PropertyAdapters.adapt(new LinearLayoutPropertyAccessor()), LinearLayout.class);
        manager.register(setting);
    }
}
