/*
 * A TypedValue that carries a String alongside the timestamp and value. toJson writes the type
 * name and this text using names from a static string table built when the class loads. The first
 * entry is the type and the second is the key for the text.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringValue extends TypedValue {

    /**
     * fromJson fills this with getString, so a value read from JSON is never null here.
     */
    private final String text;

    public StringValue(long timestamp, double value, String text) {
        super(timestamp, value);
        this.text = text;
    }

    @Override
    protected void writeExtras(JSONObject out) throws JSONException {
        out.put(strings2[1], text);
    }

    @Override
    protected String getType() {
        return strings2[0];
    }

    public String getText() {
        return text;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decrypt(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, so the
        // key sequence repeats every five characters; the result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Runs once at class load, before any instance can call getType or writeExtras, so both
        // table entries are ready by then.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decrypt(encoded[i]);
        }
        strings2 = decoded;
    }

    private static final String[] strings2;
}
