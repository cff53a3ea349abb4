/*
 * Base for timestamped numeric values tagged with a subtype, with JSON round-tripping. toJson
 * writes the timestamp, value and the subclass's type name, then lets the subclass add its own
 * field through writeExtras. fromJson reads the type name unless one is passed, then the timestamp
 * and value. It picks a subclass by comparing the type name with table entries for plain string,
 * nullable string, integer, double and array values. All field and type names come from a static
 * string table filled once at class load.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TypedValue {
    private final long timestamp;
    private final double value;

    TypedValue(long timestamp, double value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    /**
     * Called by toJson after the shared fields are written, so a subclass field with a shared name
     * would overwrite it.
     */
    protected abstract void writeExtras(JSONObject out) throws JSONException;

    /**
     * The name toJson stores as the type; fromJson must recognise it for the value to be read
     * back.
     */
    protected abstract String getType();

    public long getTimestamp() {
        return timestamp;
    }

    public double getValue() {
        return value;
    }

    public static Object toJsonValue(TypedValue v) throws JSONException {
        // A null value becomes JSONObject.NULL so it can sit in a JSON object or array as an
        // explicit null.
        return (v == null) ? JSONObject.NULL : v.toJson();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put(strings[2], timestamp);
        o.put(strings[1], value);
        o.put(strings[0], getType());

        writeExtras(o);

        return o;
    }

    /**
     * A non-null type argument is used instead of the JSON's own type field. A missing or
     * non-numeric timestamp or value makes the getters throw JSONException, and an unrecognised
     * type throws as well.
     */
    public static TypedValue fromJson(JSONObject o, String type) throws JSONException {
        if (type == null) {
            type = o.getString(strings[10]);
        }

        long timestamp = o.getLong(strings[14]);
        double value = o.getDouble(strings[6]);

        if (strings[13].equals(type)) {
            return new StringValue(timestamp, value, o.getString(strings[3]));
        } else if (strings[11].equals(type)) {
            // isNull is true for both a missing field and JSON null, so either gives null text
            // instead of an exception.
            String text = o.isNull(strings[12]) ? null : o.getString(strings[16]);
            return new NullableStringValue(timestamp, value, text);
        } else if (strings[15].equals(type)) {
            // Same null rule for the integer subtype before the value is read with getInt.
            Integer number = o.isNull(strings[7]) ? null : o.getInt(strings[17]);
            return new IntegerValue(timestamp, value, number);
        } else if (strings[5].equals(type)) {
            Double number = o.isNull(strings[8]) ? null : o.getDouble(strings[19]);
            return new DoubleValue(timestamp, value, number);
        } else if (strings[9].equals(type)) {
            // optJSONArray returns null when the field is missing or not an array, and an empty
            // array is substituted so JsonArrayReader always gets one.
            JSONArray a = o.optJSONArray(strings[18]);
            return new ArrayValue(timestamp, value,
                    JsonArrayReader.read((a == null) ? (new JSONArray()) : a));
        } else {
            throw new JSONException(strings[4]);
        }
    }

    public static int count;

    // Reverses the XOR obfuscation of a string constant.
    private static String decrypt(String encoded) {
        // XORs each character with one of five keys picked by index modulo 5 and interns the
        // result.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        // Each table slot is filled in order before strings is assigned, so the final field only
        // ever refers to the complete array.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decrypt(encoded[i]);
        }
        strings = decoded;
    }

    private static final String[] strings;
}
