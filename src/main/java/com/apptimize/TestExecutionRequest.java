/*
 * Stores the method name both in its own field and as the base value under type "test". It
 * round-trips the variant name and ids through JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The variant of a code-block test that the configuration assigns: the name of the test's method to run.
class TestExecutionRequest extends StoredValue {
    static final String TYPE_TEST = "test";
    private static final String VARIANT_NAME = "variantName";
    private static final String EXPERIMENT_ID = "experimentId";
    private static final String VARIANT_ID = "variantId";

    private final String methodName;
    private final String variantName;
    private final Long experimentId;
    private final Long variantId;

    TestExecutionRequest(String methodName, String variantName, boolean useDefault, Long experimentId, Long variantId) {
        super(TYPE_TEST, methodName, useDefault);
        this.methodName = methodName;
        this.variantName = variantName;
        this.experimentId = experimentId;
        this.variantId = variantId;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json drops a key that is put with null, so a missing variant name or id is simply
        // absent from the JSON, and fromJson reads it back as null.
        return super.toJson().put(METHOD_NAME, methodName).put(VARIANT_NAME, variantName)
                .put(EXPERIMENT_ID, experimentId).put(VARIANT_ID, variantId);
    }

    static TestExecutionRequest fromJson(JSONObject json) throws JSONException {
        // methodName is required, and getString throws without it. The ids become boxed Longs only
        // when their keys exist.
        return new TestExecutionRequest(json.getString(METHOD_NAME), json.optString(VARIANT_NAME, null), json.optBoolean(USE_DEFAULT),
                json.has(EXPERIMENT_ID) ? json.getLong(EXPERIMENT_ID) : null, json.has(VARIANT_ID) ? json.getLong(VARIANT_ID) : null);
    }
}
