/*
 * Parses the server's metadata JSON once into typed lists and maps, and keeps the raw object so
 * that toJson hands back exactly what was received. fromJson parses the tests and the conditional
 * rules first; the constructor then reads the version, conditions, attributes, URL templates,
 * result URLs and targeting rules from the same object. Every list key is optional and gives an
 * empty list when it is absent. A missing version, or a test without id, name or variants, throws
 * JSONException and no message is built. The visitor tree descends from the message into its
 * tests, and from each test into its variants.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The experiment metadata the server sends: its tests with their variants, the conditions and
// conditional view rules, the client attributes, the targeting rules that give the user's feature
// flags, the URL templates of URL conditions and the URLs that results are uploaded to. It is the
// root of the tree that SyncManager's visitors walk.
class ActionMessage implements Task, RuleNode {
    static final String VERSION = "version";
    static final String EXPERIMENTS = "experiments";
    static final String CONDITIONS = "conditions";
    static final String CONDITIONAL_RULES = "conditionalRules";
    static final String CLIENT_ATTRIBUTES = "clientAttributes";
    static final String TARGETING_RULES = "targetingRules";
    static final String URL_TEMPLATES = "urlTemplates";
    static final String URLS = "urls";

    /**
     * Returned by toJson as the same object, not rebuilt from the parsed fields.
     */
    private final JSONObject json;
    private final int version;
    private final List<Test> tests;
    private final List<Condition> conditions;
    private final List<ConditionalRule> conditionalRules;
    private final Map<String, Object> clientAttributes;
    private final List<TargetingRule> targetingRules = new ArrayList<>();
    private final Map<String, Object> urlTemplates;
    private final List<UrlRequest> urls;

    /**
     * Takes the tests and conditional rules that fromJson has already parsed and parses everything
     * else here, so a parse error in any part aborts the whole message.
     */
    private ActionMessage(JSONObject json, List<Test> tests, List<ConditionalRule> conditionalRules, Config config) throws JSONException {
        this.json = json;
        // Required: getInt throws JSONException when the version key is missing.
        this.version = json.getInt(VERSION);
        this.tests = tests;
        this.conditions = parseConditions(json.optJSONArray(CONDITIONS), config);
        this.conditionalRules = conditionalRules;
        this.clientAttributes = toMap(json.optJSONObject(CLIENT_ATTRIBUTES));
        this.urlTemplates = toMap(json.optJSONObject(URL_TEMPLATES));
        this.urls = new ArrayList<>();
        JSONArray list = json.optJSONArray(URLS);
        // The list != null test in the loop condition turns an absent key into an empty list;
        // every loop in this file uses the same pattern.
        for (int i = 0; list != null && i < list.length(); i++) {
            urls.add(new UrlRequest(list.getString(i)));
        }
        list = json.optJSONArray(TARGETING_RULES);
        for (int i = 0; list != null && i < list.length(); i++) {
            targetingRules.add(TargetingRule.fromJson(list.getJSONObject(i), config));
        }
    }

    /**
     * The only way to build a message: experiments are parsed before conditional rules, each in
     * JSON order.
     */
    static ActionMessage fromJson(JSONObject json, Config config) throws JSONException {
        List<Test> tests = new ArrayList<>();
        JSONArray list = json.optJSONArray(EXPERIMENTS);
        for (int i = 0; list != null && i < list.length(); i++) {
            tests.add(new Test(list.getJSONObject(i), config));
        }
        List<ConditionalRule> rules = new ArrayList<>();
        list = json.optJSONArray(CONDITIONAL_RULES);
        for (int i = 0; list != null && i < list.length(); i++) {
            rules.add(ConditionalRule.fromJson(list.getJSONObject(i), config));
        }
        return new ActionMessage(json, tests, rules, config);
    }

    /**
     * Used by both the message and each Test; a null array (an absent key) gives an empty, mutable
     * list.
     */
    static List<Condition> parseConditions(JSONArray array, Config config) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), config));
        }
        return conditions;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        // An absent object becomes an immutable empty map, so callers can't add to the result in
        // that case.
        return json == null ? Collections.<String, Object>emptyMap() : JsonMapParser.<String, Object>toMap(json);
    }

    JSONObject toJson() throws JSONException {
        return json;
    }

    @Override
    public int getVersion() {
        return version;
    }

    // the rules of all variants and conditional rules: the images they show are fetched ahead
    @Override
    public List<Rule> getAllRules() {
        // Variant rules come first, test by test, and the conditional rules after them, each in
        // JSON order.
        List<Rule> rules = new ArrayList<>();
        for (Test test : tests) {
            for (VariantInfo variant : test.variants) {
                rules.addAll(variant.getRules());
            }
        }
        for (ConditionalRule rule : conditionalRules) {
            rules.add(rule.getRule());
        }
        return rules;
    }

    @Override
    public List<UrlRequest> getResultUrls() {
        return urls;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<ConditionalRule> getConditionalRules() {
        return conditionalRules;
    }

    Map<String, Object> getClientAttributes() {
        return clientAttributes;
    }

    List<TargetingRule> getTargetingRules() {
        return targetingRules;
    }

    Map<String, Object> getUrlTemplates() {
        return urlTemplates;
    }

    List<Test> getRecords() {
        return tests;
    }

    // the variant of that id with its test, null when the metadata has none
    Experiment getExperiment(Long variantId) {
        for (Test test : tests) {
            for (VariantInfo variant : test.variants) {
                // Tests and variants are scanned in order, so the first variant with a matching id
                // wins if ids repeat; a null id never matches and the method returns null.
                if (variantId != null && variant.getId() == variantId) {
                    return new Experiment(test.id, test.name, variant.getId(), variant.getName(), test.endTime);
                }
            }
        }
        return null;
    }

    List<Experiment> getExperiments() {
        // One entry per variant, not per test: a test with three variants gives three entries that
        // share its id, name and end time.
        List<Experiment> experiments = new ArrayList<>();
        for (Test test : tests) {
            for (VariantInfo variant : test.variants) {
                experiments.add(new Experiment(test.id, test.name, variant.getId(), variant.getName(), test.endTime));
            }
        }
        return experiments;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<RuleNode> getChildren() {
        // The unmodifiable wrapper stops a walker from changing the parsed list through it.
        return Collections.<RuleNode>unmodifiableList(tests);
    }

    // A test of the metadata: its targeting conditions and its variants. An instant test is no A/B
    // test: its variant's values apply to every user it targets.
    static final class Test implements RuleNode {
        final long id;
        final String name;
        /**
         * Null when the test's JSON has no version; unlike the message's version, it is optional.
         */
        final Long version;
        final Long endTime;
        /**
         * optBoolean gives false when the key is absent.
         */
        final boolean instant;
        final List<Condition> conditions;
        final List<VariantInfo> variants = new ArrayList<>();

        Test(JSONObject json, Config config) throws JSONException {
            id = json.getLong("id");
            name = json.getString("name");
            version = json.has(VERSION) ? json.getLong(VERSION) : null;
            endTime = json.has("endTime") ? json.getLong("endTime") : null;
            instant = json.optBoolean("instant");
            conditions = parseConditions(json.optJSONArray(CONDITIONS), config);
            // getJSONArray makes variants required: a test without them throws JSONException.
            JSONArray list = json.getJSONArray("variants");
            for (int i = 0; i < list.length(); i++) {
                variants.add(VariantInfo.fromJson(list.getJSONObject(i), config));
            }
        }

        Long getVersion() {
            return version;
        }

        @Override
        public boolean accept(Visitor visitor) {
            return visitor.visit(this);
        }

        @Override
        public List<RuleNode> getChildren() {
            return Collections.<RuleNode>unmodifiableList(variants);
        }
    }
}
