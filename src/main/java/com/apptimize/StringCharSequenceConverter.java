/*
 * Maps CharSequence to String with toString, turning null into an empty string, and returns
 * strings unchanged as CharSequence.
 */
package com.apptimize;

public class StringCharSequenceConverter implements TypeConverter<String, CharSequence> {

    @Override
    public String encode(CharSequence value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    @Override
    public CharSequence convert(String string) {
        return string;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getModelType() {
        return CharSequence.class;
    }

}
