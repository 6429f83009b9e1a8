package com.apptimize;

/**
 * A variable that was bound in the application, as {@link ViewBindListener} reports it.
 */
public final class BindingVariable {
    private final String name;
    private final Object value;

    BindingVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
