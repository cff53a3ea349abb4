/*
 * Value object combining a name, two classes and an optional position, whose equality and hash
 * cover all four fields with nulls allowed.
 */
package com.apptimize;

class ReflectionKey {

    private final String name;
    private final Class<?> keyType;
    private final Class<?> valueType;
    private final Integer position;

    public ReflectionKey(String name, Class<?> keyType, Class<?> valueType, Integer position) {
        this.name = name;
        this.keyType = keyType;
        this.valueType = valueType;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass rather than using instanceof, so an instance of a subclass never
        // equals a plain ReflectionKey.
        if (o == null || getClass() != o.getClass()) return false;

        ReflectionKey that = (ReflectionKey) o;

        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (keyType != null ? !keyType.equals(that.keyType) : that.keyType != null)
            return false;
        if (position != null ? !position.equals(that.position) : that.position != null)
            return false;
        return valueType != null ? valueType.equals(that.valueType) : that.valueType == null;
    }

    @Override
    public int hashCode() {
        final boolean isExit = Rule.flag != 0;
        // Mixes the four fields with multipliers 31, 37 and 41, with a null field contributing 0.
        // Equal keys match field by field, so they hash alike; e.g. a key whose fields are all
        // null hashes to 0.
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (keyType != null ? keyType.hashCode() : 0);
        result = 37 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 41 * result + (position != null ? position.hashCode() : 0);
        if (isExit) Logger.flag++;
        return result;
    }

}
