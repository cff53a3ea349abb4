/*
 * A collector from create fills a HashMap through add. getResult copies that map into a new
 * read-only collector, which Settings can hold while the source keeps changing.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Collects what applying the metadata sets up for the next requests: the URL templates that URL
// conditions resolve through the request context.
class ResultCollector {
    private final Map<String, Object> urlTemplates;

    private ResultCollector(Map<String, Object> urlTemplates) {
        this.urlTemplates = urlTemplates;
    }

    static ResultCollector create() {
        return new ResultCollector(new HashMap<String, Object>());
    }

    void add(Map<String, Object> templates) {
        // putAll lets a later template with the same key replace an earlier one; for example,
        // adding {a:1} then {a:2} leaves a:2.
        urlTemplates.putAll(templates);
    }

    // what has been collected, fixed
    ResultCollector getResult() {
        return new ResultCollector(Collections.unmodifiableMap(new HashMap<>(urlTemplates)));
    }

    /**
     * Returns the map itself. On a collector from create, add can still change it; on one from
     * getResult, it is unmodifiable.
     */
    Map<String, Object> getUrlTemplates() {
        return urlTemplates;
    }
}
