package com.apptimize;

/**
 * Reads the parts of an {@link ApptimizeVar} for the SDK's own classes.
 */
final class VariableAccessor {

    private VariableAccessor() {
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    // The value the app gave as default.
    static Object getValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    // Type name, the same as the type name of the config node that holds the variable's value.
    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    // The key the session holds the variable's value under.
    static String getKey(ApptimizeVar<?> var) {
        return ConfigNode.joinKey(var.type, null, var.name);
    }

    // Value the node's own key must have, or null when any will do.
    static String getExtra(ApptimizeVar<?> var) {
        return var.extra;
    }
}
