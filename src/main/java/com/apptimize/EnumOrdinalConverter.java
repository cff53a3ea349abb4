/*
 * Converts enum constants to and from their ordinal numbers for JSON models. The constructor
 * builds an ordinal-to-constant map from the enum class. encode writes a constant as its ordinal
 * and null as Integer.MAX_VALUE. convert reverses this and throws a JSONException for any ordinal
 * the enum does not have.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumOrdinalConverter<T extends Enum<?>> implements TypeConverter<Number, T>
{
    /**
     * Format string for the unknown-ordinal error; it receives the enum class and the int value.
     */
    private static final String errorFormat;
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private HashMap<Integer, T> ordinalMap;
    private Class<T> enumClass;

    static
    {
        errorFormat = decode("");
    }

    // Reverses the XOR obfuscation of a string constant
    private static String decode(String encoded)
    {
        // Each char is XORed with a key picked by its position mod 5; applying the same keys again
        // restores the input.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public EnumOrdinalConverter(Class<T> enumClass)
    {
        int flag = EnumFlags.flag;
        ordinalMap = new HashMap<Integer, T>();
        this.enumClass = enumClass;

        for (T val : enumClass.getEnumConstants())
        {
            ordinalMap.put(val.ordinal(), val);
            if (flag != 0)
            {
                break;
            }
        }
    }

    @Override
    public Number encode(T value)
    {
        // Integer.MAX_VALUE stands for null, and convert maps it back to null.
        return value == null? Integer.MAX_VALUE : value.ordinal();
    }

    @Override
    public T convert(Number value) throws JSONException
    {
        // Number.equals compares types too, so only an Integer sentinel matches here; a Long of
        // the same value falls through to the map lookup and, unless an ordinal matches, throws.
        if(value.equals(Integer.MAX_VALUE))
        {
            return null;
        }
        // intValue truncates non-integer numbers, so 1.7 looks up ordinal 1.
        if(ordinalMap.containsKey(value.intValue()))
        {
            return ordinalMap.get(value.intValue());
        }
        else
        {
            throw new JSONException(String.format(errorFormat, enumClass, value.intValue()));
        }
    }

    @Override
    public Class<Number> getType()
    {
        return Number.class;
    }
    @Override
    public Class<T> getModelType()
    {
        return enumClass;
    }
}
