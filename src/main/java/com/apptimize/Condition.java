/*
 * Parses targeting conditions from JSON, writes them back to JSON, and evaluates them against a
 * TargetingContext. Results have three values: TRUE, FALSE, or null when the outcome cannot be
 * decided. fromJson chooses a filter from the keys present, parses the operator, looks up its
 * ValueType in OPERATOR_TYPES, and parses the value into the shape that type needs; toJson
 * reverses this. evaluate dispatches on the same ValueType: filter-based types resolve an actual
 * value through the filter and compare it, COMPOUND recurses into child conditions, and STORE_KEY
 * queries the context's Store. JSON keys and log text come from stringTable, which the static
 * initializer fills once.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Tag passed to every Logger call in this class.
     */
    static final String LOG_TAG = Condition.class.getSimpleName();
    /**
     * Maps each operator to the value shape that fromJson parses, toJson writes and evaluate
     * dispatches on; an operator with no entry gets ValueType.INVALID from typeForOperator.
     */
    private static final Map<Operator, ValueType> OPERATOR_TYPES;
    /**
     * Every match of this pattern is one numeric part for compareVersions; it is compiled once in
     * the static initializer.
     */
    private static final Pattern VERSION_PART_PATTERN;
    /**
     * Holds JSON key names and log message fragments, which are addressed by fixed indices
     * throughout the class; the static initializer fills it before any method can run.
     */
    private static final String[] stringTable;
    /**
     * The Config given to fromJson; the same object is handed to each ExperimentFilter and to
     * every child condition parsed recursively.
     */
    private Config scope;
    /**
     * Chosen from OPERATOR_TYPES when the condition is parsed; it decides how value is interpreted
     * on every later call.
     */
    private ValueType valueType;
    /**
     * Supplies the actual value for SCALAR, LIST, SET and MAP conditions; null when the JSON had
     * no filter key.
     */
    private Filter filter;
    private Operator operator;
    /**
     * Shape depends on valueType: an unmodifiable List of child Conditions, a List of Strings and
     * Numbers, a Set of Strings, a Map of Strings, or a single String or Number. It may be null
     * when the JSON lacked the value.
     */
    private Object value;
    /**
     * Global, mutable flag that is false unless set. When it is true, most loops stop after their
     * first element and several early returns are skipped, so later branches also run.
     */
    public static boolean skipChecks;

    static {
        // Decodes each entry in index order so that stringTable[i] corresponds to encoded[i].
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] table = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            table[index] = decode(encoded[index]);
        }
        stringTable = table;
        // Shapes: SCALAR covers comparisons, MATCHES and IS_TRUE; LIST covers list membership; SET
        // covers INTERSECTS; MAP covers CONTAINS_MAP; COMPOUND covers operators over child
        // conditions; STORE_KEY covers operators whose value names a store key or operator.
        OPERATOR_TYPES = new HashMap<>();
        OPERATOR_TYPES.put(Operator.EQUALS, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.MATCHES, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.GREATER_THAN, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.GREATER_OR_EQUAL, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.LESS_THAN, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.LESS_OR_EQUAL, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.IS_TRUE, ValueType.SCALAR);
        OPERATOR_TYPES.put(Operator.CONTAINS_MAP, ValueType.MAP);
        OPERATOR_TYPES.put(Operator.IN_LIST, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.NOT_IN_LIST, ValueType.LIST);
        OPERATOR_TYPES.put(Operator.INTERSECTS, ValueType.SET);
        OPERATOR_TYPES.put(Operator.AND, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.OR, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.NOT, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.IS_UNKNOWN, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.IS_KNOWN, ValueType.COMPOUND);
        OPERATOR_TYPES.put(Operator.IS_NULL, ValueType.STORE_KEY);
        OPERATOR_TYPES.put(Operator.IS_NOT_NULL, ValueType.STORE_KEY);
        OPERATOR_TYPES.put(Operator.EXISTS, ValueType.STORE_KEY);
        OPERATOR_TYPES.put(Operator.NOT_EXISTS, ValueType.STORE_KEY);
        OPERATOR_TYPES.put(Operator.IS_OPERATOR, ValueType.STORE_KEY);
        OPERATOR_TYPES.put(Operator.IS_NOT_OPERATOR, ValueType.STORE_KEY);
        // Compiled after stringTable is filled, because decode is a static method of this same
        // class.
        VERSION_PART_PATTERN = Pattern.compile(decode(""));
    }

    // XORs every character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share a single instance across the table.
        return new String(chars).intern();
    }

    /**
     * Private, so fromJson is the only way instances are created.
     */
    private Condition(ValueType valueType, Filter filter, Operator operator, Object obj, Config config) {
        this.valueType = valueType;
        this.filter = filter;
        this.operator = operator;
        this.value = obj;
        this.scope = config;
    }

    /**
     * Builds a Condition from one JSON object. Any JSONException, including the one thrown for
     * conflicting filter keys, escapes unchecked through sneakyThrow.
     */
    public static Condition fromJson(JSONObject jSONObject, Config config) {
        try {
            String optString = jSONObject.optString(stringTable[49], null);
            // The filter keys are checked in a fixed order, and each one found replaces the
            // previous filter. Having more than one is rejected further down, after the value has
            // been parsed.
            Filter filter = optString != null ? new KeyFilter(optString) : null;
            String optString2 = jSONObject.optString(stringTable[52], null);
            if (optString2 != null) {
                filter = new ValueFilter(optString2);
            }
            String optString3 = jSONObject.optString(stringTable[61], null);
            if (optString3 != null) {
                filter = new ProfileFilter(optString3);
            }
            String optString4 = jSONObject.optString(stringTable[56], null);
            if (optString4 != null) {
                filter = new ExperimentFilter(optString4, config);
            }
            String optString5 = jSONObject.optString(stringTable[62], null);
            if (optString5 != null) {
                filter = new UrlFilter(optString5);
            }
            // An unrecognised operator string becomes Operator.UNKNOWN. It has no OPERATOR_TYPES
            // entry, so its type is INVALID and parsing falls through to the generic opt branch at
            // the end of the block.
            Operator parseOperator = parseOperator(jSONObject.optString(stringTable[63]));
            ValueType typeForOperator2 = typeForOperator(parseOperator);
            Object obj;
            parse:
            {
                // Each child object is parsed recursively with the same Config. A child that
                // throws is stored as a null entry, so the list length still matches the JSON
                // array, and evaluate treats that entry as unknown.
                if (typeForOperator2 == ValueType.COMPOUND) {
                    JSONArray optJSONArray = jSONObject.optJSONArray(stringTable[53]);
                    if (optJSONArray == null && !skipChecks) {
                        obj = null;
                    } else {
                        if (optJSONArray == null) {
                            Logger.counter++;
                        }
                        List<Condition> arrayList = new ArrayList<>();
                        for (int i = 0; i != optJSONArray.length(); i++) {
                            try {
                                arrayList.add(fromJson(optJSONArray.getJSONObject(i), config));
                            } catch (Exception e) {
                                arrayList.add(null);
                            }
                            if (skipChecks) {
                                break;
                            }
                        }
                        // The list is wrapped as unmodifiable so later callers cannot change the
                        // children of a parsed condition.
                        obj = Collections.unmodifiableList(arrayList);
                    }
                    if (!skipChecks) {
                        break parse;
                    }
                }
                // Only Strings and Numbers are kept as elements. JSON null and any other element
                // type become null entries, and evaluateSetMembership turns those into an unknown
                // result when nothing else matches.
                if (typeForOperator2 == ValueType.LIST) {
                    JSONArray optJSONArray2 = jSONObject.optJSONArray(stringTable[58]);
                    if (optJSONArray2 == null && !skipChecks) {
                        obj = null;
                    } else {
                        List<Object> arrayList2 = new ArrayList<>();
                        for (int i6 = 0; i6 != optJSONArray2.length(); i6++) {
                            if (optJSONArray2.isNull(i6)) {
                                arrayList2.add(null);
                                if (!skipChecks) {
                                    continue;
                                }
                            }
                            Object obj2 = optJSONArray2.get(i6);
                            if ((obj2 instanceof String) || (obj2 instanceof Number)) {
                                arrayList2.add(optJSONArray2.get(i6));
                                if (!skipChecks) {
                                    continue;
                                }
                            }
                            arrayList2.add(null);
                            if (skipChecks) {
                                break;
                            }
                        }
                        obj = Collections.unmodifiableList(arrayList2);
                    }
                    if (!skipChecks) {
                        break parse;
                    }
                }
                // Numbers are stored as their toString form so the set holds only Strings (or
                // null). For example, JSON 42 is stored as "42", so an INTERSECTS check needs the
                // actual set to contain the string "42".
                if (typeForOperator2 == ValueType.SET && parseOperator == Operator.INTERSECTS) {
                    JSONArray optJSONArray3 = jSONObject.optJSONArray(stringTable[59]);
                    if (optJSONArray3 == null && !skipChecks) {
                        obj = null;
                    } else {
                        Set<String> hashSet = new HashSet<>();
                        for (int i8 = 0; i8 != optJSONArray3.length(); i8++) {
                            if (optJSONArray3.isNull(i8)) {
                                hashSet.add(null);
                                if (!skipChecks) {
                                    continue;
                                }
                            }
                            Object obj3 = optJSONArray3.get(i8);
                            if (obj3 instanceof String) {
                                hashSet.add((String) optJSONArray3.get(i8));
                                if (!skipChecks) {
                                    continue;
                                }
                            }
                            if ((obj3 instanceof Integer) || (obj3 instanceof Number)) {
                                hashSet.add(optJSONArray3.get(i8).toString());
                                if (!skipChecks) {
                                    continue;
                                }
                            }
                            hashSet.add(null);
                            if (skipChecks) {
                                break;
                            }
                        }
                        obj = Collections.unmodifiableSet(hashSet);
                    }
                    if (!skipChecks) {
                        break parse;
                    }
                }
                if (typeForOperator2 == ValueType.MAP && parseOperator == Operator.CONTAINS_MAP) {
                    JSONObject optJSONObject = jSONObject.optJSONObject(stringTable[54]);
                    if (optJSONObject == null && !skipChecks) {
                        obj = null;
                    } else {
                        // The JSON object is converted to a map and its values are cast to String
                        // before the map is made unmodifiable.
                        obj = Collections.unmodifiableMap(ErrorFormatter.castValues(JsonMapParser.toMap(optJSONObject), String.class));
                    }
                    if (!skipChecks) {
                        break parse;
                    }
                }
                if (typeForOperator2 == ValueType.SCALAR || typeForOperator2 == ValueType.STORE_KEY) {
                    if (jSONObject.isNull(stringTable[55])) {
                        obj = null;
                        if (!skipChecks) {
                            break parse;
                        }
                    }
                    // JSONObject.get throws JSONException when the key is absent; that exception
                    // leaves fromJson through sneakyThrow. Values that are present but neither a
                    // String nor a Number are stored as null.
                    obj = jSONObject.get(stringTable[51]);
                    if ((obj instanceof String) || (obj instanceof Number)) {
                        break parse;
                    }
                    obj = null;
                    if (!skipChecks) {
                        break parse;
                    }
                }
                Logger.info(LOG_TAG, stringTable[57]);
                // Reached when the type is INVALID (or when skipChecks lets a branch fall
                // through). The raw value is stored, or null if the key is missing.
                obj = jSONObject.opt(stringTable[50]);
            }
            // Counts how many of the five filter keys were present; two or more make the condition
            // invalid.
            if (ErrorFormatter.countNonNull(optString, optString2, optString3, optString4, optString5) > 1) {
                throw new JSONException(stringTable[60]);
            }
            return new Condition(typeForOperator2, filter, parseOperator, obj, config);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the filter key through the filter itself, then the operator name, then the value
     * under a key chosen by valueType. A null value leaves just the filter and operator.
     */
    public JSONObject toJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            if (this.filter != null) {
                this.filter.writeTo(jSONObject);
            }
            jSONObject.put(stringTable[88], operatorName(this.operator));
            if (this.value == null) {
                return jSONObject;
            }
            if (this.valueType == ValueType.COMPOUND) {
                List<Condition> list = (List<Condition>) this.value;
                JSONArray jSONArray = new JSONArray();
                // Null children, from failed parses, are written as JSON null so their positions
                // are kept.
                for (Condition condition : list) {
                    if (condition == null) {
                        jSONArray.put(JSONObject.NULL);
                        if (!skipChecks) {
                            continue;
                        }
                    }
                    jSONArray.put(condition.toJson());
                    if (skipChecks) {
                        break;
                    }
                }
                jSONObject.put(stringTable[85], jSONArray);
                if (!skipChecks) {
                    return jSONObject;
                }
            }
            if (this.valueType == ValueType.LIST) {
                List list2 = (List) this.value;
                JSONArray jSONArray2 = new JSONArray();
                for (Object obj : list2) {
                    jSONArray2.put(obj);
                    if (skipChecks) {
                        break;
                    }
                }
                jSONObject.put(stringTable[87], jSONArray2);
                if (!skipChecks) {
                    return jSONObject;
                }
            }
            if (this.valueType == ValueType.SET) {
                Set set = (Set) this.value;
                JSONArray jSONArray3 = new JSONArray();
                for (Object obj : set) {
                    jSONArray3.put(obj);
                    if (skipChecks) {
                        break;
                    }
                }
                jSONObject.put(stringTable[84], jSONArray3);
                if (!skipChecks) {
                    return jSONObject;
                }
            }
            if (this.valueType == ValueType.MAP && this.operator == Operator.CONTAINS_MAP) {
                // The stored map is written as a nested JSON object.
                jSONObject.put(stringTable[83], new JSONObject((Map) this.value));
                if (!skipChecks) {
                    return jSONObject;
                }
            }
            // Scalar and store-key values, and raw INVALID values, are written as they are.
            jSONObject.put(stringTable[86], this.value);
            return jSONObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Serialises every condition in list order. The list must not contain nulls, because toJson is
     * called on each element.
     */
    public static JSONArray toJsonArray(List<Condition> list) {
        JSONArray jSONArray = new JSONArray();
        for (Condition condition : list) {
            jSONArray.put(condition.toJson());
            if (skipChecks) {
                break;
            }
        }
        return jSONArray;
    }

    /**
     * Only SCALAR and LIST conditions produce a result object: their JSON plus the value the
     * filter resolves now. Resolution is skipped when there is no filter, and every other type
     * returns null.
     */
    public JSONObject toResultJson(TargetingContext context) {
        if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST) {
            JSONObject json = toJson();
            try {
                json.put(stringTable[71], this.filter == null ? null : resolveValue(context));
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
            return json;
        }
        return null;
    }

    /**
     * Keeps only the conditions that evaluate to TRUE; FALSE and null (unknown) results are both
     * left out.
     */
    public static Set<Condition> filterMatching(List<Condition> list, TargetingContext context) {
        Set<Condition> hashSet = new HashSet<>();
        for (Condition condition : list) {
            Boolean evaluate = condition.evaluate(context);
            if (evaluate != null && evaluate.booleanValue()) {
                hashSet.add(condition);
            }
            if (skipChecks) {
                break;
            }
        }
        return hashSet;
    }

    /**
     * Removes the matching set from a set of all conditions, so unknown results land here along
     * with FALSE ones. Condition does not override equals, so the removal works by identity, and
     * duplicate list entries collapse to one.
     */
    public static Set<Condition> filterNotMatching(List<Condition> list, TargetingContext context) {
        Set<Condition> hashSet = new HashSet<>(list);
        hashSet.removeAll(filterMatching(list, context));
        return hashSet;
    }

    /**
     * Collects result JSON for the conditions that produce one, skipping types for which
     * toResultJson returns null.
     */
    public static JSONArray toResultJsonArray(Collection<Condition> collection, TargetingContext context) {
        JSONArray jSONArray = new JSONArray();
        for (Condition condition : collection) {
            JSONObject resultJson = condition.toResultJson(context);
            if (resultJson != null) {
                jSONArray.put(resultJson);
            }
            if (skipChecks) {
                break;
            }
        }
        return jSONArray;
    }

    /**
     * Returns null whenever the outcome cannot be decided: the type is INVALID, a filter-based
     * condition has no filter, or the filter resolves no value. Filter-based types resolve the
     * actual value once and then compare it by shape.
     */
    public Boolean evaluate(TargetingContext context) {
        if (this.valueType == ValueType.INVALID) {
            Logger.info(LOG_TAG, stringTable[70]);
            return null;
        } else if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            if (this.filter == null) {
                Logger.error(LOG_TAG, stringTable[69]);
                return null;
            }
            // The filter decides whether string comparisons should treat both sides as version
            // strings instead of plain text.
            boolean versionCompare = this.filter.isVersion(context);
            Object resolveValue = resolveValue(context);
            if (resolveValue == null) {
                return null;
            }
            if (this.valueType == ValueType.SCALAR) {
                // SCALAR values go to evaluateListMembership, which performs a single comparison;
                // LIST values go to evaluateSetMembership, which tests membership across the list
                // elements.
                return evaluateListMembership(resolveValue, versionCompare);
            }
            if (this.valueType == ValueType.LIST) {
                return evaluateSetMembership(resolveValue, versionCompare);
            }
            return this.valueType == ValueType.SET ? evaluateSetIntersection(resolveValue) : evaluateMapContains(resolveValue);
        } else if (this.valueType == ValueType.COMPOUND) {
            return evaluateListOperator(context);
        } else if (this.valueType == ValueType.STORE_KEY) {
            return evaluateValueOperator(context.getStore());
        } else {
            Logger.fatal(LOG_TAG, stringTable[68] + this.valueType);
            return null;
        }
    }

    /**
     * Performs one comparison of the actual value against this SCALAR condition's value, using the
     * condition's operator.
     */
    private Boolean evaluateListMembership(Object actual, boolean versionCompare) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        } else if (actual == null) {
            Logger.info(LOG_TAG, stringTable[76]);
            return null;
        } else {
            return compareValues(actual, this.operator, this.value, versionCompare);
        }
    }

    /**
     * Coerces numeric strings so a Number and a String can be compared. For example, actual 5 and
     * expected "5.0" become 5.0 and 5.0, so EQUALS is TRUE. If parsing fails the value keeps its
     * type, and the type check below then logs and returns null.
     */
    private static Boolean compareValues(Object actual, Operator operator, Object expected, boolean versionCompare) {
        if (actual == null) {
            return null;
        }
        if ((actual instanceof Number) && (expected instanceof String)) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException e) {
            }
        }
        if ((actual instanceof String) && (expected instanceof Number)) {
            try {
                actual = Double.valueOf((String) actual);
            } catch (NumberFormatException e) {
            }
        }
        if (actual instanceof String) {
            if (expected == null) {
                Logger.warn(LOG_TAG, stringTable[25]);
                return null;
            } else if (!(expected instanceof String)) {
                Logger.warn(LOG_TAG, stringTable[27] + expected + stringTable[28] + expected.getClass() + stringTable[23]);
                return null;
            } else {
                return compareStrings((String) actual, operator, (String) expected, versionCompare);
            }
        } else if (actual instanceof Number) {
            if (expected == null) {
                Logger.warn(LOG_TAG, stringTable[26]);
                return null;
            } else if (!(expected instanceof Number)) {
                Logger.warn(LOG_TAG, stringTable[22] + expected + stringTable[21] + expected.getClass() + stringTable[29]);
                return null;
            } else {
                return compareNumbers(((Number) actual).doubleValue(), operator, ((Number) expected).doubleValue());
            }
        } else if ((actual instanceof Boolean) && expected == null) {
            if (operator != Operator.IS_TRUE) {
                return null;
            }
            return (Boolean) actual;
        } else if (!(actual instanceof Boolean)) {
            return null;
        } else {
            if (!(expected instanceof String)) {
                return null;
            }
            // The expected string must equal one of two table entries, which become true and
            // false. Any other string is logged and the result is null.
            convert:
            {
                if (expected.equals(stringTable[24])) {
                    expected = true;
                    if (!skipChecks) {
                        break convert;
                    }
                }
                if (expected.equals(stringTable[20])) {
                    expected = false;
                    if (!skipChecks) {
                        break convert;
                    }
                }
                Logger.warn(LOG_TAG, stringTable[30] + expected);
                return null;
            }
            return compareBooleans(((Boolean) actual).booleanValue(), operator, ((Boolean) expected).booleanValue());
        }
    }

    /**
     * Booleans support only EQUALS; any other operator is logged and gives null.
     */
    private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
        Logger.verbose(LOG_TAG, stringTable[32] + operatorName(operator) + stringTable[34] + actual + stringTable[31] + expected);
        if (operator != Operator.EQUALS) {
            Logger.warn(LOG_TAG, stringTable[33] + operator);
            return null;
        }
        return Boolean.valueOf(actual == expected);
    }

    /**
     * Uses a tolerance of 1e-8 to absorb floating-point error. For example, actual 3.0 against
     * expected 3.000000001 gives a difference of -1e-9, so EQUALS is TRUE and GREATER_THAN is
     * FALSE. Operators outside the six comparisons give null.
     */
    private static Boolean compareNumbers(double actual, Operator operator, double expected) {
        Logger.verbose(LOG_TAG, stringTable[39] + operatorName(operator) + stringTable[38] + actual + stringTable[40] + expected);
        double difference = actual - expected;
        if (operator == Operator.EQUALS) {
            return Boolean.valueOf(Math.abs(difference) < 1.0E-8d);
        } else if (operator != Operator.NOT_EQUALS) {
            if (operator != Operator.GREATER_THAN) {
                if (operator != Operator.GREATER_OR_EQUAL) {
                    if (operator != Operator.LESS_THAN) {
                        if (operator != Operator.LESS_OR_EQUAL) {
                            return null;
                        }
                        return Boolean.valueOf(difference < 1.0E-8d);
                    }
                    return Boolean.valueOf(difference < -1.0E-8d);
                }
                return Boolean.valueOf(difference > -1.0E-8d);
            }
            return Boolean.valueOf(difference > 1.0E-8d);
        } else {
            return Boolean.valueOf(Math.abs(difference) > 1.0E-8d);
        }
    }

    /**
     * MATCHES and NOT_MATCHES use a case-insensitive regex, where an invalid pattern gives null.
     * Otherwise plain mode supports only EQUALS and NOT_EQUALS, ignoring case; version mode
     * supports all six comparisons through compareVersions.
     */
    private static Boolean compareStrings(String actual, Operator operator, String expected, boolean versionCompare) {
        Logger.verbose(LOG_TAG, stringTable[72] + operatorName(operator) + stringTable[75] + actual + stringTable[74] + expected);
        if (operator == Operator.MATCHES) {
            return matchesRegex(actual, expected);
        }
        if (operator == Operator.NOT_MATCHES) {
            Boolean matchesRegex = matchesRegex(actual, expected);
            if (matchesRegex == null) {
                return null;
            }
            return Boolean.valueOf(!matchesRegex.booleanValue());
        } else if (!versionCompare) {
            if (operator != Operator.EQUALS) {
                if (operator != Operator.NOT_EQUALS) {
                    return null;
                }
                return Boolean.valueOf(!actual.toLowerCase().equals(expected.toLowerCase()));
            }
            return Boolean.valueOf(actual.toLowerCase().equals(expected.toLowerCase()));
        } else {
            try {
                if (operator != Operator.EQUALS) {
                    if (operator != Operator.NOT_EQUALS) {
                        if (operator != Operator.GREATER_THAN) {
                            if (operator != Operator.GREATER_OR_EQUAL) {
                                if (operator != Operator.LESS_THAN) {
                                    return operator == Operator.LESS_OR_EQUAL ? Boolean.valueOf(compareVersions(actual, expected) <= 0) : null;
                                }
                                return Boolean.valueOf(compareVersions(actual, expected) < 0);
                            }
                            return Boolean.valueOf(compareVersions(actual, expected) >= 0);
                        }
                        return Boolean.valueOf(compareVersions(actual, expected) > 0);
                    }
                    return Boolean.valueOf(compareVersions(actual, expected) != 0);
                }
                return Boolean.valueOf(compareVersions(actual, expected) == 0);
            } catch (NumberFormatException e) {
                Logger.exception(LOG_TAG, stringTable[73], e);
                return null;
            }
        }
    }

    /**
     * Uses matches(), so the pattern must cover the whole text, not just a substring. The pattern
     * is compiled again on every call.
     */
    private static Boolean matchesRegex(String text, String regex) {
        try {
            return Boolean.valueOf(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).matches());
        } catch (PatternSyntaxException e) {
            Logger.critical(LOG_TAG, stringTable[0] + regex);
            return null;
        }
    }

    /**
     * Returns null for any filter that is not a UrlFilter. Otherwise the filter's name selects a
     * template from the configuration, and a missing template is an error thrown unchecked.
     */
    private String resolveUrl(TargetingContext context) {
        try {
            if (!(this.filter instanceof UrlFilter)) {
                return null;
            }
            String templateKey = this.filter.name;
            String template = templateKey != null ? (String) context.getConfiguration().getUrlTemplates().get(templateKey) : null;
            if (template == null) {
                throw new InvalidConditionException(stringTable[19]);
            }
            return buildUrl(template, context.getParameters(), context.getRevision());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null when any placeholder in the template has no parameter. Otherwise it appends the
     * revision number as a query parameter. A MalformedURLException is an IOException, so it is
     * rethrown unchecked.
     */
    public static String buildUrl(String template, Map<String, Object> parameters, int revision) {
        try {
            String url = substitutePlaceholders(template, parameters);
            if (url == null) {
                return null;
            }
            return appendQueryParams(new URL(url), stringTable[9], Integer.toString(revision)).toString();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each match's group 1 names a parameter, and the match is replaced with that parameter's
     * value, URL-encoded. A single missing parameter makes the whole result null, not a partly
     * filled string.
     */
    static String substitutePlaceholders(String str, Map<String, Object> map) {
        try {
            Pattern compile = Pattern.compile(stringTable[77]);
            Matcher matcher = compile.matcher(str);
            while (matcher.find()) {
                Object obj = map.get(matcher.group(1));
                if (obj == null) {
                    return null;
                }
                String encode = URLEncoder.encode(obj.toString(), stringTable[78]);
                str = matcher.replaceFirst(encode);
                // Continue searching right after the inserted value.
                int nextStart = matcher.start(0) + encode.length();
                matcher = compile.matcher(str);
                matcher.region(nextStart, str.length());
                if (skipChecks) {
                    break;
                }
            }
            return str;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a new URL by encoding the name and value with the table's charset name and appending
     * them to the original URL string.
     */
    static URL appendQueryParams(URL url, String name, String value) {
        try {
            String query = url.getQuery();
            String separator = query != null && query.length() != 0 ? "" : "";
            String suffix = separator + URLEncoder.encode(name, stringTable[42]) + "" + URLEncoder.encode(value, stringTable[41]);
            return new URL(url.toString() + suffix);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The result holds at most one entry: the URL this condition resolves for the context.
     */
    public Set<String> getReferencedKeys(TargetingContext context) {
        Set<String> hashSet = new HashSet<>();
        String url = resolveUrl(context);
        if (url != null && "".compareTo(url) != 0) {
            hashSet.add(url);
        }
        return hashSet;
    }

    /**
     * Compares part by part from the left and returns -1, 0 or 1 at the first difference. A side
     * that runs out of matches counts as 0 for the remaining parts, so two versions that differ
     * only by extra zero parts compare equal.
     */
    static int compareVersions(String version, String otherVersion) {
        Matcher matcher = VERSION_PART_PATTERN.matcher(version);
        Matcher otherMatcher = VERSION_PART_PATTERN.matcher(otherVersion);
        boolean hasPart = true;
        boolean otherHasPart = true;
        while (hasPart || otherHasPart) {
            int part = 0;
            hasPart = matcher.find();
            if (hasPart) {
                part = Integer.parseInt(matcher.group());
            }
            int otherPart = 0;
            otherHasPart = otherMatcher.find();
            if (otherHasPart) {
                otherPart = Integer.parseInt(otherMatcher.group());
            }
            if (part < otherPart) {
                return -1;
            }
            if (part > otherPart) {
                return 1;
            }
            if (skipChecks) {
                break;
            }
        }
        return 0;
    }

    /**
     * Handles LIST conditions. The result is TRUE if any element equals the actual value. Failing
     * that, it is null if any element was null or could not be compared, and FALSE otherwise.
     * NOT_IN_LIST negates that result. For example, actual "a" against [null, "A"]: the null
     * element gives null, then "A" matches case-insensitively, so IN_LIST returns TRUE.
     */
    private Boolean evaluateSetMembership(Object actual, boolean versionCompare) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List list = (List) this.value;
            if (actual == null) {
                Logger.info(LOG_TAG, stringTable[8]);
                return null;
            }
            Logger.verbose(LOG_TAG, stringTable[6] + operatorName(this.operator) + stringTable[5] + actual + stringTable[3] + list);
            Boolean result = Boolean.FALSE;
            for (Object element : list) {
                if (element == null) {
                    result = null;
                    Logger.verbose(LOG_TAG, stringTable[4] + actual + stringTable[7]);
                    continue;
                }
                // An exact equals() match ends the search before any type coercion or case folding
                // is needed.
                if (actual.equals(element)) {
                    result = Boolean.TRUE;
                    Logger.verbose(LOG_TAG, stringTable[2] + actual + stringTable[1] + element);
                    if (!skipChecks) {
                        break;
                    }
                }
                // Otherwise the element is compared as if by EQUALS, which folds case, coerces
                // numbers and applies version mode.
                Boolean matches = compareValues(actual, Operator.EQUALS, element, versionCompare);
                if (matches == null) {
                    result = null;
                    continue;
                }
                if (matches.booleanValue()) {
                    result = Boolean.TRUE;
                    if (!skipChecks) {
                        break;
                    }
                }
                if (skipChecks) {
                    break;
                }
            }
            if (result == null) {
                return null;
            }
            if (this.operator == Operator.NOT_IN_LIST) {
                return Boolean.valueOf(!result.booleanValue());
            }
            // Operators other than IN_LIST and NOT_IN_LIST give null.
            return this.operator == Operator.IN_LIST ? result : null;
        }
    }

    /**
     * TRUE when the actual set and this condition's set share at least one element. The
     * condition's set is copied first, so the stored set is never modified. The actual value must
     * be a Set.
     */
    private Boolean evaluateSetIntersection(Object obj) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            Set set = (Set) this.value;
            if (obj == null) {
                Logger.info(LOG_TAG, stringTable[81]);
                return null;
            }
            Logger.verbose(LOG_TAG, stringTable[79] + operatorName(this.operator) + stringTable[80] + obj + stringTable[82] + set);
            Set set2 = (Set) obj;
            Set hashSet = new HashSet(set);
            hashSet.retainAll(set2);
            return new Boolean(!hashSet.isEmpty());
        }
    }

    /**
     * The actual value is treated as a List of maps. The result is TRUE as soon as any map scores
     * zero or more against the condition's map, and FALSE when none does or the list is empty.
     */
    private Boolean evaluateMapContains(Object obj) {
        if (this.valueType != ValueType.MAP) {
            throw new IllegalStateException();
        } else if (this.operator != Operator.CONTAINS_MAP) {
            Logger.error(LOG_TAG, stringTable[10] + this.operator);
            return null;
        } else if (this.value == null) {
            return null;
        } else {
            Map map = (Map) this.value;
            List list = (List) obj;
            if (obj == null) {
                Logger.info(LOG_TAG, stringTable[12]);
                return null;
            }
            Logger.verbose(LOG_TAG, stringTable[11] + operatorName(this.operator) + stringTable[13] + obj + stringTable[14] + map);
            Attribute attribute = new Attribute(map);
            for (Object item : list) {
                if (attribute.score(new Attribute((Map) item), new NullValueProvider()) >= 0) {
                    return true;
                }
                if (skipChecks) {
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Combines child results with three-valued logic, and an empty child list gives null. AND
     * returns FALSE at the first FALSE child; otherwise any null child leaves null. For example,
     * [TRUE, null, FALSE] gives FALSE, while [TRUE, null] gives null. OR mirrors this with TRUE.
     */
    private Boolean evaluateListOperator(TargetingContext context) {
        Boolean negatedResult;
        if (this.valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List<Condition> list = (List<Condition>) this.value;
            if (list.size() < 1) {
                Logger.debug(LOG_TAG, stringTable[15]);
                return null;
            } else if (this.operator == Operator.AND) {
                Boolean result = Boolean.TRUE;
                for (Condition condition : list) {
                    if (condition == null) {
                        result = null;
                        continue;
                    }
                    Boolean childResult = condition.evaluate(context);
                    if (childResult == null) {
                        result = null;
                        continue;
                    }
                    if (!childResult.booleanValue()) {
                        result = Boolean.FALSE;
                        if (!skipChecks) {
                            return result;
                        }
                    }
                    if (skipChecks) {
                        return result;
                    }
                }
                return result;
            } else if (this.operator == Operator.OR) {
                Boolean result = Boolean.FALSE;
                for (Condition condition : list) {
                    if (condition == null) {
                        result = null;
                        continue;
                    }
                    Boolean childResult = condition.evaluate(context);
                    if (childResult == null) {
                        result = null;
                        continue;
                    }
                    if (childResult.booleanValue()) {
                        result = Boolean.TRUE;
                        if (!skipChecks) {
                            return result;
                        }
                    }
                    if (skipChecks) {
                        return result;
                    }
                }
                return result;
            } else if (this.operator == Operator.NOT) {
                // NOT needs exactly one child, and an unknown child stays unknown.
                if (list.size() != 1) {
                    Logger.fatal(LOG_TAG, stringTable[17]);
                    return null;
                }
                Condition negatedCondition = list.get(0);
                if (negatedCondition == null || (negatedResult = negatedCondition.evaluate(context)) == null) {
                    return null;
                }
                return Boolean.valueOf(!negatedResult.booleanValue());
            } else if (this.operator != Operator.IS_UNKNOWN && this.operator != Operator.IS_KNOWN) {
                return null;
            } else {
                // IS_UNKNOWN and IS_KNOWN also need exactly one child. They never return null
                // themselves: a missing child or a null evaluation counts as unknown.
                if (list.size() != 1) {
                    Logger.fatal(LOG_TAG, stringTable[16] + operatorName(this.operator) + stringTable[18]);
                    return null;
                }
                Condition checkedCondition = list.get(0);
                if (checkedCondition == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNKNOWN);
                }
                Boolean checkedResult = checkedCondition.evaluate(context);
                if (checkedResult == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNKNOWN);
                }
                return Boolean.valueOf(this.operator != Operator.IS_UNKNOWN);
            }
        }
    }

    /**
     * A String value is used as a store key, or as an operator name for IS_OPERATOR. A missing key
     * counts as null for IS_NULL and IS_NOT_NULL.
     */
    private Boolean evaluateValueOperator(Store store) {
        if (this.value != null && (this.value instanceof String)) {
            if (this.operator == Operator.IS_NULL) {
                return Boolean.valueOf(lookupValue((String) this.value, store) == null);
            } else if (this.operator == Operator.IS_NOT_NULL) {
                return Boolean.valueOf(lookupValue((String) this.value, store) != null);
            } else if (this.operator == Operator.EXISTS) {
                return Boolean.valueOf(hasKey((String) this.value, store));
            } else if (this.operator == Operator.NOT_EXISTS) {
                return Boolean.valueOf(!hasKey((String) this.value, store));
            } else if (this.operator == Operator.IS_OPERATOR) {
                return Boolean.valueOf(parseOperator((String) this.value) != Operator.UNKNOWN);
            } else if (this.operator == Operator.IS_NOT_OPERATOR) {
                return Boolean.valueOf(parseOperator((String) this.value) == Operator.UNKNOWN);
            } else {
                Logger.warn(LOG_TAG, stringTable[45] + operatorName(this.operator));
                return null;
            }
        } else if (this.operator == Operator.IS_NULL || this.operator == Operator.NOT_EXISTS || this.operator == Operator.IS_NOT_OPERATOR) {
            return Boolean.TRUE;
        } else {
            if (this.operator == Operator.IS_NOT_NULL || this.operator == Operator.EXISTS || this.operator == Operator.IS_OPERATOR) {
                return Boolean.FALSE;
            }
            Logger.warn(LOG_TAG, stringTable[46] + operatorName(this.operator));
            return null;
        }
    }

    /**
     * When the filter yields null, its onValueMissing hook runs before null is returned. Types not
     * driven by a filter are rejected with IllegalStateException.
     */
    private Object resolveValue(TargetingContext context) {
        if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            Object resolved = this.filter.getValue(context);
            if (resolved == null) {
                this.filter.onValueMissing();
            }
            return resolved;
        }
        throw new IllegalStateException(stringTable[89]);
    }

    /**
     * Checks for the key first, so get is called only for keys the store contains. A
     * RuntimeException from get is logged and treated as a null value.
     */
    private static Object lookupValue(String str, Store store) {
        if (!hasKey(str, store)) {
            return null;
        }
        try {
            Object found = store.get(str);
            if (found == null) {
                Logger.debug(LOG_TAG, stringTable[36] + str);
            }
            return found;
        } catch (RuntimeException e) {
            Logger.exception(LOG_TAG, stringTable[35] + str, e);
            Logger.debug(LOG_TAG, stringTable[37] + str);
            return null;
        }
    }

    private static boolean hasKey(String str, Store store) {
        boolean contains = store.contains(str);
        if (!contains) {
            Logger.debug(LOG_TAG, stringTable[43] + str + stringTable[44]);
        }
        return contains;
    }

    /**
     * Unknown names are logged but still returned as UNKNOWN, so callers must handle that value.
     */
    static Operator parseOperator(String str) {
        Operator fromString = Operator.fromString(str);
        if (fromString == Operator.UNKNOWN) {
            Logger.error(LOG_TAG, stringTable[64] + str + stringTable[65]);
        }
        return fromString;
    }

    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.warn(LOG_TAG, stringTable[48] + operator + stringTable[47]);
        }
        return operator.toString();
    }

    /**
     * Every operator not in the map, UNKNOWN included, becomes INVALID, and evaluate then returns
     * null.
     */
    static ValueType typeForOperator(Operator operator) {
        if (!OPERATOR_TYPES.containsKey(operator)) {
            Logger.warn(LOG_TAG, stringTable[66] + operator + stringTable[67]);
            return ValueType.INVALID;
        }
        return OPERATOR_TYPES.get(operator);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never returns normally.
        throw (T) thrown;
    }
}
