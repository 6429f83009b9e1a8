package com.apptimize;

/**
 * The delayed save of a {@link SettingsStore}.
 */
class RefreshCallback extends BaseRunnable {
    private final SettingsStore store;

    RefreshCallback(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.saveSettings();
    }
}
