package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every dynamic variable the app has declared, by name (one name may be declared with several types).
 */
final class VariableRegistry {

    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    // A copy of all declared variables.
    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<ApptimizeVar>(entry.getValue())));
        }
        return copy;
    }

    // The variable already declared with this one's name and type, or null.
    static synchronized ApptimizeVar find(ApptimizeVar var) {
        List<ApptimizeVar> list = variables.get(VariableAccessor.getName(var));
        if (list != null) {
            for (ApptimizeVar known : list) {
                if (VariableAccessor.getType(known).equals(VariableAccessor.getType(var))) {
                    return known;
                }
            }
        }
        return null;
    }

    static synchronized void add(ApptimizeVar var) {
        List<ApptimizeVar> list = variables.get(VariableAccessor.getName(var));
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(VariableAccessor.getName(var), list);
        }
        list.add(var);
    }
}
