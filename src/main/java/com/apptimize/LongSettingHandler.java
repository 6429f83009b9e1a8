package com.apptimize;

/**
 * Binds the {@link EventManager}'s last fetched version to its stored setting; no version (-1) is not stored.
 */
class LongSettingHandler implements ValueParser<Long> {
    static final String KEY = "experiment_snapshot_version";

    private final EventManager manager;

    LongSettingHandler(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public Long getValue() {
        return manager.getLastVersion();
    }

    @Override
    public void setValue(Long value) {
        synchronized (manager) {
            manager.version = value != null ? value : -1L;
        }
    }

    @Override
    public boolean isUnset() {
        return manager.getLastVersion() < 0;
    }
}
