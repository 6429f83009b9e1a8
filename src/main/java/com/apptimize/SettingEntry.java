package com.apptimize;

/**
 * A registered setting of the {@link SettingsStore}: its codec and its binding.
 */
final class SettingEntry<T> {
    private SettingKey<T> codec;
    private ValueParser<T> binding;

    SettingEntry(Object unused) {
    }

    static SettingKey _access$200(SettingEntry entry) {
        return entry.codec;
    }

    static SettingKey _access$202(SettingEntry entry, SettingKey codec) {
        entry.codec = codec;
        return codec;
    }

    static ValueParser _access$300(SettingEntry entry) {
        return entry.binding;
    }

    static ValueParser _access$302(SettingEntry entry, ValueParser binding) {
        entry.binding = binding;
        return binding;
    }
}
