/*
 * Builds a JSON object holding the session id of the given listener's owner under a fixed key. The
 * listener is also kept as a field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class HostInfoJson extends JSONObject {
    private static final String hostKey;
    final DashboardLinkListener flushTask;

    static {
        hostKey = decode("");
    }

    // Reverses the XOR obfuscation of a string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    HostInfoJson(DashboardLinkListener flushTask) throws JSONException {
        super();
        this.flushTask = flushTask;
        // Android's JSONObject.put removes the key for a null value, so a null session id leaves
        // the object empty.
        put(hostKey, flushTask.owner.sessionId);
    }
}
