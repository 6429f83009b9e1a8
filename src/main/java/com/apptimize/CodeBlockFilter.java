package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * When experiments set the same variable (same type and name), the first one in the config keeps it:
 * later definitions are turned away.
 */
class CodeBlockFilter extends Pipeline.Step {
    private final Set<String> keys = new HashSet<>();

    @Override
    public boolean matches(ConfigNode node) {
        if (!(node instanceof FlaggedValue)) {
            return true;
        }
        FlaggedValue variable = (FlaggedValue) node;
        return keys.add(ConfigNode.joinKey(variable.getTypeName(), null, variable.name));
    }
}
