/*
 * A TypedValue that carries an optional Double alongside the timestamp and value. toJson writes
 * the type name and this number using names from a static string table built when the class loads.
 * The first entry is the type and the second is the key for the number.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleValue extends TypedValue {
    /**
     * May be null, which TypedValue.fromJson produces when the JSON field is null or missing.
     */
    private final Double number;

    public DoubleValue(long timestamp, double value, Double number) {
        super(timestamp, value);
        this.number = number;
    }

    @Override
    protected void writeExtras(JSONObject out) throws JSONException {
        out.put(strings3[1], number);
    }

    @Override
    protected String getType() {
        return strings3[0];
    }

    public Double getNumber() {
        return number;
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
                    key = 108;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 84;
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
        strings3 = decoded;
    }

    private static final String[] strings3;
}
