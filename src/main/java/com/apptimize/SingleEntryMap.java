/*
 * A HashMap created with one entry mapping name to value, also keeping the engine, name and value
 * as fields.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final ExperimentEngine manager;
    final String name;
    final Object value;

    SingleEntryMap(ExperimentEngine manager, String name, Object value) {
        super();
        this.manager = manager;
        this.name = name;
        this.value = value;
        put(name, value);
    }
}
