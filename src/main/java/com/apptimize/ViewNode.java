/*
 * ViewTree, as the root, and every ViewRecord implement this interface, so either one can be
 * passed to createRecord as a parent.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// A node of the view tree: the rules still to match below it, its path from the root, its JSON.
interface ViewNode {
    ConditionSet getState();

    List<Attribute> getPath();

    JSONObject toJson() throws JSONException;

    void collectDirty(boolean force, Set<ViewNode> set);
}
