/*
 * A process-wide registry where several variables may share a name. Each name's list keeps
 * registration order, and names keep the order they were first registered in. getAll copies the
 * map and each list under the lock, so callers can iterate while others register.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The dynamic variables the app has declared, by name.
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<>();

    static synchronized void register(String name, ApptimizeVar variable) {
        List<ApptimizeVar> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<>();
            variables.put(name, list);
        }
        list.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
