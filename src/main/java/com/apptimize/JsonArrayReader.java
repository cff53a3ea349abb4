/*
 * Copies a JSONArray into a list, turning JSONObject.NULL entries into null and keeping nested
 * arrays and objects as they are.
 */
package com.apptimize;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

final class JsonArrayReader {
    static List<Object> read(JSONArray array) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.isNull(i) ? null : array.opt(i));
        }
        return items;
    }
}
