/*
 * Stores a setting's codec and binding in two mutable fields that are reached only through static
 * accessors.
 */
package com.apptimize;

/**
 * A registered setting of the {@link SettingsStore}: its codec and its binding.
 */
final class SettingEntry<T> {
    private SettingKey<T> codec;
    private ValueParser<T> binding;

    /**
     * The argument is ignored, and both fields stay null until their setters run.
     */
    SettingEntry(Object unused) {
    }

    static SettingKey codecOf(SettingEntry entry) {
        return entry.codec;
    }

    /**
     * Each setter stores the value and returns it, so a caller can assign it and use it in one
     * expression.
     */
    static SettingKey setCodec(SettingEntry entry, SettingKey codec) {
        entry.codec = codec;
        return codec;
    }

    static ValueParser bindingOf(SettingEntry entry) {
        return entry.binding;
    }

    static ValueParser setBinding(SettingEntry entry, ValueParser binding) {
        entry.binding = binding;
        return binding;
    }
}
