/*
 * Evaluates targeting conditions against a TargetingContext built from the test's maps: user
 * attributes, device values in a Store, experiment tags and a ResultCollector. Conditions are
 * built through their private constructor by reflection, with the value type taken from
 * Condition.typeForOperator. They evaluate to true, false or null, where null means undecided.
 * Compound operators take a list of child conditions as their value and combine the children's
 * results. The last test turns to ConditionSet, which filters and matches Rules by path segment
 * and orders their actions from generic to specific.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules Condition, TargetingRule and ConditionSet decide.
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * User attributes, read by conditions with a KeyFilter.
     */
    private final Map<String, Object> user = new HashMap<>();
    /**
     * Device values, wrapped in a Store and read by ProfileFilter and by filterless EXISTS or
     * IS_NULL.
     */
    private final Map<String, Object> device = new HashMap<>();
    /**
     * Tag sets per experiment name, read by ExperimentFilter.
     */
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final ResultCollector collected = ResultCollector.create();

    /**
     * Each call builds a new context over the same maps, so values put into them before evaluate
     * are seen.
     */
    private TargetingContext context() {
        return new TargetingContext(new Store(device), user, new HashMap<String, Object>(), new HashMap<String, Boolean>(),
                new ArrayList<Map<String, Object>>(), tags, collected, 3);
    }

    // Condition's constructor is private: its JSON keys are hidden strings, so metadata cannot name a filter.
    private static Condition condition(Operator operator, Filter filter, Object value) throws Exception {
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class, Filter.class, Operator.class, Object.class, Config.class);
        constructor.setAccessible(true);
        return constructor.newInstance(Condition.typeForOperator(operator), filter, operator, value, null);
    }

    private Boolean eval(Operator operator, String key, Object value) throws Exception {
        return condition(operator, new KeyFilter(key), value).evaluate(context());
    }

    /**
     * Reads alternate key and value arguments; an odd count fails at the missing value.
     */
    private static Attribute attr(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new Attribute(map);
    }

    @Test
    public void scalarOperatorsOnUserAttributes() throws Exception {
        user.put("age", 30);
        user.put("name", "Alice");
        user.put("level", "42");
        user.put("pro", true);
        assertEquals(true, eval(Operator.GREATER_THAN, "age", 18));
        assertEquals(false, eval(Operator.LESS_THAN, "age", 18));
        assertEquals(true, eval(Operator.GREATER_OR_EQUAL, "age", 30));
        assertEquals(true, eval(Operator.LESS_OR_EQUAL, "age", 30.000000000001));
        assertEquals(false, eval(Operator.LESS_THAN, "age", 30.000000000001));
        // The string "30" is read as a number, so it equals the integer 30.
        assertEquals(true, eval(Operator.EQUALS, "age", "30"));
        assertEquals(true, eval(Operator.NOT_EQUALS, "age", 31));
        // The string "42" is ordered numerically against 40.
        assertEquals(true, eval(Operator.GREATER_THAN, "level", 40));
        // String equality ignores case, and so does the pattern match two lines below: "al.*"
        // matches "Alice".
        assertEquals(true, eval(Operator.EQUALS, "name", "alice"));
        assertEquals(false, eval(Operator.NOT_EQUALS, "name", "ALICE"));
        assertEquals(true, eval(Operator.MATCHES, "name", "al.*"));
        assertEquals(true, eval(Operator.NOT_MATCHES, "name", "b.*"));
        assertEquals(true, eval(Operator.IS_TRUE, "pro", null));
        // undecided: a bad pattern, an ordering of plain strings, a type mismatch, a missing attribute
        assertNull(eval(Operator.MATCHES, "name", "("));
        assertNull(eval(Operator.GREATER_THAN, "name", "a"));
        assertNull(eval(Operator.EQUALS, "age", "thirty"));
        assertNull(eval(Operator.EQUALS, "missing", "x"));
        assertNull(eval(Operator.IS_TRUE, "name", null));
    }

    @Test
    public void listSetAndMapOperators() throws Exception {
        user.put("country", "DE");
        user.put("count", 2.0);
        user.put("purchases", Arrays.asList(attrMap("sku", 7, "store", "play"), attrMap("sku", 9)));
        // List membership ignores case for strings: "DE" is found through "de".
        assertEquals(true, eval(Operator.IN_LIST, "country", Arrays.asList("us", "de")));
        // The double 2.0 counts as a member of the integer list.
        assertEquals(true, eval(Operator.IN_LIST, "count", Arrays.asList(1, 2)));
        assertEquals(false, eval(Operator.NOT_IN_LIST, "country", Arrays.asList("us", "de")));
        assertEquals(true, eval(Operator.NOT_IN_LIST, "country", Arrays.asList("fr")));
        // an unreadable entry leaves the answer open unless another entry matches
        assertNull(eval(Operator.IN_LIST, "country", Arrays.asList(null, "fr")));
        assertEquals(true, eval(Operator.IN_LIST, "country", Arrays.asList(null, "DE")));
        // True when some list element holds every given pair; the string "9" matches the number 9.
        assertEquals(true, eval(Operator.CONTAINS_MAP, "purchases", attrMap("sku", "9")));
        // The first element has sku 7 but a different store, and no element has both pairs.
        assertEquals(false, eval(Operator.CONTAINS_MAP, "purchases", attrMap("sku", "7", "store", "web")));

        tags.put("checkout", new HashSet<>(Arrays.asList("v2")));
        Set<String> wanted = new HashSet<>(Arrays.asList("v1", "v2"));
        // Intersects because the experiment's tags and the wanted set share "v2".
        assertEquals(true, condition(Operator.INTERSECTS, new ExperimentFilter("checkout", null), wanted).evaluate(context()));
        tags.put("checkout", new HashSet<>(Arrays.asList("v3")));
        assertEquals(false, condition(Operator.INTERSECTS, new ExperimentFilter("checkout", null), wanted).evaluate(context()));
    }

    private static Map<String, Object> attrMap(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void compoundOperatorsUseThreeValuedLogic() throws Exception {
        user.put("age", 30);
        Condition yes = condition(Operator.GREATER_THAN, new KeyFilter("age"), 18);
        Condition no = condition(Operator.LESS_THAN, new KeyFilter("age"), 18);
        Condition unknown = condition(Operator.EQUALS, new KeyFilter("missing"), 1);
        // AND with an undecided child and no false one is undecided; a false child decides AND on
        // its own.
        assertNull(compound(Operator.AND, yes, unknown));
        assertEquals(false, compound(Operator.AND, unknown, no));
        // OR is decided by a true child even beside an undecided one.
        assertEquals(true, compound(Operator.OR, unknown, yes));
        assertNull(compound(Operator.OR, unknown, no));
        assertEquals(false, compound(Operator.NOT, yes));
        assertNull(compound(Operator.NOT, unknown));
        // NOT with two children is undecided, as is AND with none on the next line.
        assertNull(compound(Operator.NOT, yes, no));
        assertNull(compound(Operator.AND));
        // IS_UNKNOWN and IS_KNOWN turn an undecided child into a definite answer.
        assertEquals(true, compound(Operator.IS_UNKNOWN, unknown));
        assertEquals(false, compound(Operator.IS_KNOWN, unknown));
        assertEquals(true, compound(Operator.IS_KNOWN, no));
    }

    private Boolean compound(Operator operator, Condition... children) throws Exception {
        // No filter: the value holds the child conditions.
        return condition(operator, null, Arrays.asList(children)).evaluate(context());
    }

    @Test
    public void storeKeysAndDeviceVersions() throws Exception {
        device.put("model", "Pixel");
        device.put("appVersion", "2.10");
        // With no filter the value names a device key, so EXISTS checks whether "model" is
        // present.
        assertEquals(true, condition(Operator.EXISTS, null, "model").evaluate(context()));
        assertEquals(true, condition(Operator.IS_NULL, null, "absent").evaluate(context()));
        assertEquals(false, condition(Operator.NOT_EXISTS, null, "model").evaluate(context()));
        // The value is tested as an operator name: "AND" is one, "SOMETIMES" is not.
        assertEquals(true, condition(Operator.IS_OPERATOR, null, "AND").evaluate(context()));
        assertEquals(true, condition(Operator.IS_NOT_OPERATOR, null, "SOMETIMES").evaluate(context()));
        // A null value counts as absent: IS_NULL is true and EXISTS is false.
        assertEquals(true, condition(Operator.IS_NULL, null, null).evaluate(context()));
        assertEquals(false, condition(Operator.EXISTS, null, null).evaluate(context()));
        // a device value that is no version compares as a plain string
        assertEquals(true, condition(Operator.EQUALS, new ProfileFilter("model"), "pixel").evaluate(context()));
        // versions split on a hidden (blank) pattern: the comparison stays undecided and does not throw
        assertNull(condition(Operator.GREATER_THAN, new ProfileFilter("appVersion"), "2.9").evaluate(context()));
    }

    @Test
    public void conditionsThatCannotBeEvaluatedLeaveTheExperimentOut() throws Exception {
        // The UNKNOWN operator always leaves a condition undecided.
        assertNull(condition(Operator.UNKNOWN, new KeyFilter("age"), 1).evaluate(context()));
        // a scalar condition without a filter is left undecided, and its result is still reported
        Condition noFilter = condition(Operator.EQUALS, null, "pixel");
        assertNull(noFilter.evaluate(context()));
        // The undecided condition still gets one entry in the result array.
        assertEquals(1, Condition.toResultJsonArray(Collections.singletonList(noFilter), context()).length());
        // metadata conditions: their keys are hidden strings, so one with any value names several filters
        try {
            Condition.fromJson(new JSONObject().put("", "age"), null);
            fail();
        } catch (JSONException expected) {
        }
        JSONObject rule = new JSONObject().put("", new org.json.JSONArray().put(new JSONObject()));
        TargetingRule targeting = TargetingRule.fromJson(rule, null);
        // The rule's single condition is empty, so the rule is undecided, and resolveFlag turns
        // that null into false.
        Boolean result = targeting.evaluate(context(), Collections.<String, Boolean>emptyMap());
        assertNull(result);
        assertEquals(false, targeting.resolveFlag(result));
        // a URL condition whose template the metadata lacks
        try {
            // Catches any exception but asserts its type, so a different failure still breaks the
            // test.
            condition(Operator.EQUALS, new UrlFilter("profile"), "x").getReferencedKeys(context());
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof InvalidConditionException);
        }
    }

    @Test
    public void ruleTreeAppliesTheMostSpecificPathLast() {
        // generic matches Root then Button; specific also needs index 1 on the Button and adds a
        // click Assignment of 7.
        Rule generic = new Rule(Arrays.asList(attr("class", "Root"), attr("class", "Button")),
                Arrays.<Action>asList(new PropertyAction("text", "generic")));
        Rule specific = new Rule(Arrays.asList(attr("class", "Root"), attr("class", "Button", "index", 1)),
                Arrays.asList(new PropertyAction("text", "specific"), new Assignment("click", 7L)));
        Rule other = new Rule(Arrays.asList(attr("class", "Root"), attr("class", "Label")),
                Arrays.<Action>asList(new PropertyAction("text", "label")));
        ConditionSet tree = ConditionSet.create();
        // The rules are given out of order; the tree does the ordering.
        tree.evaluate(Arrays.asList(specific, generic, other));
        KeyValueProvider none = new NullValueProvider();
        // Keeps only rules whose first segment matches Root, so Other below leaves an empty set.
        ConditionSet root = tree.filterBy(attr("class", "Root"), none);

        ConditionSet button = root.match(attr("class", "Button", "index", 1), none);
        // Both button rules match, and generic's action comes before specific's, so the more
        // specific value is applied last.
        assertEquals(Arrays.<Object>asList("generic", "specific", 7L), values(button.getAllActions()));
        // The two text changes are property actions; the click assignment is the only event
        // action.
        assertEquals(2, button.getPropertyActions().size());
        assertEquals("click", button.getEventActions().get(0).getEvent());
        // a key the segment lacks is looked up in the provider
        KeyValueProvider indexOne = name -> "index".equals(name) ? 1 : null;
        // The segment has no index, the provider supplies 1, so the specific rule matches as well
        // and all three actions apply.
        assertEquals(3, root.match(attr("class", "Button"), indexOne).getAllActions().size());
        // Index 0 fails the specific rule, leaving only the generic action.
        assertEquals(Arrays.<Object>asList("generic"), values(root.match(attr("class", "Button", "index", 0), none).getAllActions()));
        assertTrue(tree.filterBy(attr("class", "Other"), none).isEmpty());
        // matched straight from the evaluated tree, which has no scores yet
        assertEquals(Arrays.<Object>asList("label"), values(tree.match(attr("class", "Label"), none).getAllActions()));

        // a new evaluation replaces the rules: the dropped one no longer applies
        tree.evaluate(Arrays.asList(generic));
        root = tree.filterBy(attr("class", "Root"), none);
        assertEquals(Arrays.<Object>asList("generic"), values(root.match(attr("class", "Button", "index", 1), none).getAllActions()));
        // The label rule was dropped by the new evaluation, so Label matches nothing.
        assertTrue(root.match(attr("class", "Label"), none).isEmpty());
    }

    /**
     * Collects each action's value in list order, so tests can compare the order in which actions
     * apply.
     */
    private static List<Object> values(List<Action> actions) {
        List<Object> values = new ArrayList<>();
        for (Action action : actions) {
            values.add(action.getValue());
        }
        return values;
    }
}
