package com.apptimize;

/**
 * Declares a dynamic variable once: a second declaration with the same name and type gets the first one back.
 */
final class VariableResolver {

    private VariableResolver() {
    }

    static synchronized ApptimizeVar resolve(ApptimizeVar var) {
        ApptimizeVar known = VariableRegistry.find(var);
        if (known != null) {
            return known;
        }
        VariableRegistry.add(var);
        return var;
    }
}
