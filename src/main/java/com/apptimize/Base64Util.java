/*
 * Thin Base64 wrappers over android.util.Base64: encoding adds no line breaks, and decoding uses
 * default flags.
 */
package com.apptimize;

import android.util.Base64;

final class Base64Util {
    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
