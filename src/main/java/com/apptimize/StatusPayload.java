/*
 * Builds a one-entry JSON object whose key and value are the two strings placed in STRINGS when
 * the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusPayload extends JsonSource {

    @Override
    public JSONObject toJson() throws JSONException {
        // A new object is built on each call, so callers never share one result.
        JSONObject json = new JSONObject();
        json.put(STRINGS[0], STRINGS[1]);
        return json;
    }

    private static final String[] STRINGS;

    static {
        // Two passes of the outer loop fill the table: prime starts at -1, so default stores slot
        // 0 and sets prime to 0, then case 0 stores slot 1 and publishes STRINGS.
        String[] strings = new String[2];
        String[] strings2 = strings;
        int index = 0;
        String literal = "";
        int localPrime = -1;
        outer:
        while (true) {
            int prime = localPrime;
            char input[] = literal.toCharArray();
            int length = input.length;
            int i = 0;
            char c;
            // Only a one-char literal starts with the transform; any other length meets the length
            // check first, which stores the text once i reaches length.
            if (length == 1) {
                c = 0;
            } else {
                c = 1;
            }
            while (true) {
                if (c == 0) {
                    char[] array = input;
                    int t = i;
                    while (true) {
                        char ch = array[t];
                        int index3;

                        // The XOR key for each char is picked by its position modulo 5; one char
                        // changes per round, with i advancing until it reaches length.
                        switch (i % 5) {
                            case 0:
                                index3 = 19;
                                break;
                            case 1:
                                index3 = 20;
                                break;
                            case 2:
                                index3 = 93;
                                break;
                            case 3:
                                index3 = 100;
                                break;
                            default:
                                index3 = 29;
                        }
                        array[t] = (char) (ch ^ index3);
                        i += 1;

                        if (length != 0) {
                            break;
                        }
                        array = input;
                        t = length;
                    }
                    c = 1;
                    continue;
                }

                if (length <= i) {
                    String decoded = new String(input).intern();
                    switch (prime) {
                        case 0:
                            strings2[index] = decoded;
                            STRINGS = strings;
                            break outer;
                        default:
                            strings2[index] = decoded;
                            strings2 = strings;
                            index = 1;
                            literal = "";
                            localPrime = 0;
                            continue outer;
                    }
                }
                c = 0;
            }
        }
    }
}
