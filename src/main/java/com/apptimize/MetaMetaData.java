/*
 * Wraps fetched metadata with where it came from and when it arrived, and round-trips it through
 * JSON: parse reads what toJson writes. The forced ids are held in an unmodifiable copy, so
 * withIds returns a new instance that shares everything else instead of changing this one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Metadata as it is kept: the app key it is for, where it came from (name, detail), when it
// arrived, the metadata itself (its task) and the variant ids forced while it applies.
class MetaMetaData {
    private final String installId;
    private final String name;
    private final String detail;
    private final long time;
    private final Task task;
    private final Set<Long> ids;

    MetaMetaData(String installId, String name, String detail, long time, Task task, Set<Long> ids) {
        this.installId = installId;
        this.name = name;
        this.detail = detail;
        this.time = time;
        this.task = task;
        // Copied and then wrapped, so later changes to the caller's set don't reach here; a null
        // set throws.
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
    }

    static MetaMetaData parse(JSONObject json, Config config) throws JSONException, InvalidConditionException {
        Set<Long> ids = new HashSet<>();
        // ids, name, time and task are required and throw JSONException when missing; installId
        // and detail fall back to null.
        JSONArray list = json.getJSONArray("ids");
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getLong(i));
        }
        return new MetaMetaData(json.optString("installId", null), json.getString("name"), json.optString("detail", null),
                json.getLong("time"), ActionMessage.fromJson(json.getJSONObject("task"), config), ids);
    }

    JSONObject toJson() throws JSONException {
        // A null installId or detail is left out, because JSONObject.put with null removes the
        // key, and parse reads null back. The task must be an ActionMessage or the cast throws.
        return new JSONObject().put("installId", installId).put("name", name).put("detail", detail).put("time", time)
                .put("ids", new JSONArray(ids)).put("task", ((ActionMessage) task).toJson());
    }

    MetaMetaData withIds(Set<Long> forcedIds) {
        return new MetaMetaData(installId, name, detail, time, task, forcedIds);
    }

    Task getTask() {
        return task;
    }

    String getName() {
        return name;
    }

    String getDetail() {
        return detail;
    }

    long getTime() {
        return time;
    }

    Set<Long> getIds() {
        return ids;
    }
}
