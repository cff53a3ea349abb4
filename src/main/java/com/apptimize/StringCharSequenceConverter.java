package com.apptimize;

public class StringCharSequenceConverter implements TypeConverter<String, CharSequence> {

    @Override
    public String toPlainString(CharSequence value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    @Override
    public CharSequence toCharSequence(String string) {
        return string;
    }

    @Override
    public Class<String> getStringClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getCharSequenceClass() {
        return CharSequence.class;
    }

}
