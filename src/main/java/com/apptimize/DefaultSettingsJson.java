/*
 * Builds a JSON object preloaded with four integer entries. Their keys come from a string table
 * filled once in a static initializer, and a failed put is logged as a warning instead of thrown.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultSettingsJson extends JSONObject {
    DefaultSettingsJson() {
        try {
            // Entries are added one at a time, so a JSONException on one put skips the rest, and
            // the object keeps only the entries added before it.
            put(STRINGS[2], 0);
            put(STRINGS[4], 1);
            put(STRINGS[0], 3);
            put(STRINGS[3], 2);
        } catch (JSONException ex) {
            Logger.warn(LogTags.TAG, STRINGS[1], ex);
        }
    }

    // Decodes the obfuscated string table.
    private static final String[] STRINGS;
    static {
        String[] s = new String[5];
        String key = "";
        int ctr = -1;
        decode:
        for (int i=0; ; i++)
        {
            char[] b = key.toCharArray();
            for (int j=0; j<b.length; j++)
                b[j] ^= (j%5) == 0 ? 93 : (j%5) == 1 ? 93 : (j%5) == 2 ? 110 : (j%5) == 3 ? 101 : 126;
            String str = new String(b).intern();
            // ctr trails i by one, so the first pass fills slot 0, and each later pass fills the
            // next slot until case 3 fills slot 4 and leaves the loop.
            switch (ctr) {
                case -1:
                    s[ 0] = str;
                    key = "";
                    break;
                case 0:
                    s[ 1] = str;
                    key = "";
                    break;
                case 1:
                    s[ 2] = str;
                    key = "";
                    break;
                case 2:
                    s[ 3] = str;
                    key = "";
                    break;
                case 3:
                    s[ 4] = str;
                    break decode;
            }
            ctr = i;
        }
        STRINGS = s;
    }

}
