/*
 * Parses one JSON object into two condition lists and a rule, and only holds them; the class
 * itself evaluates nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// A view rule that applies when any of its "any" conditions holds, or when all of its "all"
// conditions and the metadata's own conditions hold.
class ConditionalRule {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final Rule rule;

    private ConditionalRule(List<Condition> anyConditions, List<Condition> allConditions, Rule rule) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.rule = rule;
    }

    static ConditionalRule fromJson(JSONObject json, Config config) throws JSONException {
        // optJSONArray yields null for a missing "any" or "all", and parseConditions then receives
        // that null. getJSONObject throws a JSONException when "rule" is missing, which fails the
        // whole parse.
        return new ConditionalRule(ActionMessage.parseConditions(json.optJSONArray("any"), config),
                ActionMessage.parseConditions(json.optJSONArray("all"), config), Rule.fromJson(json.getJSONObject("rule")));
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    Rule getRule() {
        return rule;
    }
}
