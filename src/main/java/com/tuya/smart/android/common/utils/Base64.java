/*
 * Wraps android.util.Base64 with NO_WRAP, so encoded output has no line breaks and decoding uses
 * the same flag.
 */
package com.tuya.smart.android.common.utils;

public class Base64 {

    public static byte[] encodeBase64(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
