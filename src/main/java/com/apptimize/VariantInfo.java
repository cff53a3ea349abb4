/*
 * Parsed from JSON and then only read, except by applyTo, which copies its values and rules into
 * maps and lists the caller owns. As a RuleNode it is a leaf: accept visits it once, and it
 * reports no children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A variant of a test: the share of users it takes (percent), the values it assigns by name (code
// blocks and variables) and its view rules.
class VariantInfo implements RuleNode {
    private final long id;
    private final String name;
    private final int percent;
    private final Map<String, StoredValue> values;
    private final List<Rule> rules;

    private VariantInfo(long id, String name, int percent, Map<String, StoredValue> values, List<Rule> rules) {
        this.id = id;
        this.name = name;
        this.percent = percent;
        this.values = values;
        this.rules = rules;
    }

    static VariantInfo fromJson(JSONObject json, Config config) throws JSONException {
        Map<String, StoredValue> values = new HashMap<>();
        JSONObject valuesJson = json.optJSONObject("values");
        if (valuesJson != null) {
            for (Iterator<String> it = valuesJson.keys(); it.hasNext(); ) {
                String key = it.next();
                // getJSONObject throws if an entry is not an object, and that fails the whole
                // variant.
                values.put(key, Constants.parse(valuesJson.getJSONObject(key), config));
            }
        }
        JSONArray rules = json.optJSONArray("rules");
        // id and name are required and throw when missing. percent defaults to 0, and missing
        // values or rules give empty collections.
        return new VariantInfo(json.getLong("id"), json.getString("name"), json.optInt("percent"), values,
                rules == null ? new ArrayList<Rule>() : Rule.parseList(rules));
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    int getPercent() {
        return percent;
    }

    /**
     * Returns the held list itself, so changes the caller makes reach this variant.
     */
    List<Rule> getRules() {
        return rules;
    }

    // puts this variant's values, the variant each name comes from, and its rules
    void applyTo(Map<String, StoredValue> target, Map<String, Long> keyIndex, List<Rule> ruleList) {
        for (Map.Entry<String, StoredValue> entry : values.entrySet()) {
            // Overwrites any earlier entry for the name and records which variant set it. Example:
            // a variant with id 7 holding x makes target[x] its value and keyIndex[x] = 7.
            target.put(entry.getKey(), entry.getValue());
            keyIndex.put(entry.getKey(), id);
        }
        ruleList.addAll(rules);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<RuleNode> getChildren() {
        return Collections.emptyList();
    }
}
