/*
 * Evaluates one named targeting rule as the conjunction of its conditions, with three flags
 * deciding whether an earlier result stored under the rule's name may be reused. `fromJson` builds
 * a rule from a JSON object, filling in a default name, no conditions and false flags when fields
 * are missing, and `toJson` writes all five fields back out. `evaluate` first consults the
 * previously matched map through `resolveFlag`; if the stored result is accepted it is returned,
 * and otherwise every condition is evaluated in order. Through `accept` and `getChildren` the rule
 * takes part in visitor traversal as a node with no children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaf in the rule tree: `getChildren()` is always empty and `accept` hands only this node to
 * the visitor.
 */
public class TargetingRule implements RuleNode {

    /**
     * Together with the next two flags, chooses whether a cached result is reused: `whenTrue`
     * applies to a cached true, `whenFalse` to a cached false, and `defaultValue` to a cached
     * null.
     */
    private boolean whenTrue;
    private boolean whenFalse;
    private boolean defaultValue;
    private String name;
    /**
     * Holds an unmodifiable copy made in the constructor.
     */
    private List<Condition> conditions;
    /**
     * Eleven strings filled by the static block; `fromJson` and `toJson` read them as JSON keys,
     * and one serves as the default name.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] table = new String[11];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles through five values by position; for example, position 6
                        // gives 6 % 5 = 1 and uses the second key.
                        switch (pos % 5) {
                            case 0:
                                key = 17;
                                break;
                            case 1:
                                key = 125;
                                break;
                            case 2:
                                key = 36;
                                break;
                            case 3:
                                key = 52;
                                break;
                            default:
                                key = 114;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    // As in the sibling table, the slot filled is `current` + 1, from slot 0 on
                    // the default branch to slot 10 at `current` 9, which then publishes the
                    // table.
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            STRINGS = table;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Copies `conditions` into a new list, so later changes to the caller's list never affect the
     * rule.
     */
    private TargetingRule(String name,
                          List<Condition> conditions,
                          boolean whenTrue,
                          boolean whenFalse,
                          boolean defaultValue) {
        this.name = name;
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
        this.defaultValue = defaultValue;
    }

    /**
     * Builds a rule from `o`. A malformed condition entry makes `getJSONObject` or
     * `Condition.fromJson` throw, and that exception propagates out.
     */
    public static TargetingRule fromJson(JSONObject o, Config config) throws JSONException {
        String name = o.optString(STRINGS[4]);
        // `optString` yields an empty string for a missing key, so both a missing and an empty
        // name fall back to the default name.
        if (name == null || name.equals("")) {
            name = STRINGS[2];
        }

        List<Condition> deserializedConditions = new ArrayList<>();

        JSONArray conditions = o.optJSONArray(STRINGS[5]);
        // A missing conditions array gives zero conditions, so `evaluate` returns true whenever no
        // cached result is reused.
        int numConditions = conditions != null ? conditions.length() : 0;
        for (int i = 0; i < numConditions; ++i) {
            deserializedConditions.add(Condition.fromJson(conditions.getJSONObject(i), config));
        }

        // Any flag absent from the JSON defaults to false.
        boolean whenTrue = o.optBoolean(STRINGS[3], false);
        boolean whenFalse = o.optBoolean(STRINGS[0], false);
        boolean defaultValue = o.optBoolean(STRINGS[1], false);

        return new TargetingRule(name, deserializedConditions, whenTrue, whenFalse, defaultValue);
    }

    /**
     * Writes the name, the conditions serialized through `Condition.toJsonArray`, and all three
     * flags into a new object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject retval = new JSONObject();

        retval.put(STRINGS[9], name);
        retval.put(STRINGS[8], Condition.toJsonArray(conditions));
        retval.put(STRINGS[10], whenTrue);
        retval.put(STRINGS[6], whenFalse);
        retval.put(STRINGS[7], defaultValue);

        return retval;
    }

    /**
     * For example, with `whenTrue` true and `whenFalse` false, a cached true is reused while a
     * cached false forces the conditions to be evaluated again.
     */
    public boolean resolveFlag(Boolean flag) {
        if (flag == null) {
            return defaultValue;
        } else {
            return flag ? whenTrue : whenFalse;
        }
    }

    /**
     * Returns true, false or null (undecided), and may reuse the result stored in
     * `previouslyMatched` under this rule's name.
     */
    public Boolean evaluate(TargetingContext context, Map<String, Boolean> previouslyMatched) {
        // Reuse an earlier result for this rule when the flag settings accept it.
        if (previouslyMatched.containsKey(this.name)) {
            // The `containsKey` check distinguishes a stored null from a missing entry, so a
            // cached undecided result still reaches `resolveFlag` and uses `defaultValue`.
            final Boolean previousResult = previouslyMatched.get(this.name);

            // When the flag rejects the cached value, control falls through to a fresh evaluation;
            // when `defaultValue` is true, a cached null is returned as is.
            if (resolveFlag(previousResult)) {
                return previousResult;
            }
        }

        for (Condition condition : conditions) {
            // The first condition that is false or undecided
            // decides the whole rule.
            final Boolean conditionResult = condition.evaluate(context);
            // Conditions after the deciding one are not evaluated; for example, results [true,
            // null, false] make the rule return null at the second condition.
            if (conditionResult == null || !conditionResult)
                return conditionResult;
        }

        // Reached when every condition is true, including when there are none.
        return true;
    }

    public String getName() { return name; }

    public List<Condition> getConditions() {
        // Wraps the list, which is already unmodifiable, so callers cannot change it either way.
        return Collections.unmodifiableList(conditions);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Returns whatever the visitor's `visit` returns for this rule.
        return visitor.visit(this);
    }

    @Override
    public List<RuleNode> getChildren() {
        // Rules have no sub-nodes, so a tree traversal stops here.
        return Collections.emptyList();
    }

}
