/*
 * An immutable key-value map with value equality: it is scored against another Attribute for
 * matching and serialized as a JSON object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// A set of keys and the values they must have: one segment of a rule's view path, or the entry a
// map condition looks for.
public class Attribute {
    private final Map<String, Object> values;

    public Attribute(Map<String, ?> values) {
        // Copied, so later changes to the caller's map don't affect this attribute.
        this.values = new HashMap<>(values);
    }

    // -1 when a key of this attribute is missing from the other (and the provider) or holds another value;
    // else the number of keys matched, the more the more specific.
    int score(Attribute other, KeyValueProvider provider) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // The other attribute's own keys take precedence, and only keys it lacks are asked of
            // the provider; a null from either counts as missing and fails.
            Object actual = other.values.containsKey(entry.getKey()) ? other.values.get(entry.getKey()) : provider.lookup(entry.getKey());
            // Values are compared as strings, so 1 and "1" match. {a: 1, b: x} scores 2 against
            // {a: "1", b: x, c: 5} but -1 against {a: 2, b: x}.
            if (actual == null || !String.valueOf(entry.getValue()).equals(String.valueOf(actual))) {
                return -1;
            }
        }
        // An empty attribute matches anything with a score of 0.
        return values.size();
    }

    JSONObject toJson() {
        return new JSONObject(values);
    }

    static JSONArray serialize(List<Attribute> path) {
        JSONArray array = new JSONArray();
        for (Attribute attribute : path) {
            array.put(attribute.toJson());
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Attribute && values.equals(((Attribute) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
