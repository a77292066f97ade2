/*
 * Byte helpers for the signatures. intToBytes2 keeps only the low 16 bits, and contact joins
 * arrays in argument order into one new array.
 */
package com.tuya.smart.security.device.utils;

import java.io.ByteArrayOutputStream;

public class ByteUtlis {

    /**
     * The low two bytes of value, high byte first.
     */
    public static byte[] intToBytes2(int value) {
        // For example, 0x12345 gives {0x23, 0x45}; bits above the low 16 are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] contact(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }
}
