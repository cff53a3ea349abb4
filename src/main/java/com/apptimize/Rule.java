/*
 * fromJson reads an object with a path array of attribute maps and an actions array. toJson writes
 * the same two keys, so a rule can be written out and read back. parseList and the static toJson
 * do the same for whole lists and keep their order. extract flattens the actions of many rules
 * into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A view rule: the path of attributes that finds the views, and the actions applied to them.
public class Rule {
    public static int flag;
    final List<Attribute> attributes;
    final List<Action> actions;

    Rule(List<Attribute> attributes, List<Action> actions) {
        this.attributes = attributes;
        this.actions = actions;
    }

    static Rule fromJson(JSONObject json) throws JSONException {
        List<Attribute> attributes = new ArrayList<>();
        // getJSONArray throws when path or actions is missing, so one malformed rule makes
        // parseList fail for the whole list.
        JSONArray path = json.getJSONArray("path");
        for (int i = 0; i < path.length(); i++) {
            attributes.add(new Attribute(JsonMapParser.<String, Object>toMap(path.getJSONObject(i))));
        }
        List<Action> actions = new ArrayList<>();
        JSONArray list = json.getJSONArray("actions");
        for (int i = 0; i < list.length(); i++) {
            actions.add(Action.fromJson(list.getJSONObject(i)));
        }
        return new Rule(attributes, actions);
    }

    static List<Rule> parseList(JSONArray json) throws JSONException {
        List<Rule> rules = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            rules.add(fromJson(json.getJSONObject(i)));
        }
        return rules;
    }

    JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Action action : actions) {
            list.put(action.toJson());
        }
        // The path is written back through Attribute.serialize, not as the maps that fromJson
        // read.
        return new JSONObject().put("path", Attribute.serialize(attributes)).put("actions", list);
    }

    static JSONArray toJson(List<Rule> rules) throws JSONException {
        JSONArray array = new JSONArray();
        for (Rule rule : rules) {
            array.put(rule.toJson());
        }
        return array;
    }

    static List<Action> extract(List<Rule> rules) {
        List<Action> actions = new ArrayList<>();
        for (Rule rule : rules) {
            // Actions keep rule order, then their order within each rule; an Action that appears
            // in two rules is added twice.
            actions.addAll(rule.actions);
        }
        return actions;
    }
}
