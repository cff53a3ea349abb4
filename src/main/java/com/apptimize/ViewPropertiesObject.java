/*
 * Reads six values from the view, plus one derived from the node, into a map and hands that map to
 * the JSONObject map constructor. The object's keys are therefore fixed once it is constructed.
 */
package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The plain properties of a view in its tree's JSON, and whether the config has bound values to it.
final class ViewPropertiesObject extends JSONObject {
    ViewPropertiesObject(ViewTreeNode node, View view) {
        super(properties(node, view));
    }

    private static Map<String, Object> properties(ViewTreeNode node, View view) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("id", view.getId());
        properties.put("visibility", view.getVisibility());
        properties.put("alpha", view.getAlpha());
        properties.put("enabled", view.isEnabled());
        properties.put("paddingTop", view.getPaddingTop());
        // Reads false when boundValues is empty and true as soon as at least one value is bound.
        properties.put("changed", !node.boundValues.isEmpty());
        return properties;
    }
}
