/*
 * Builds message signatures. The MD5 forms join their fields into one UTF-8 string and turn the
 * digest into hex text. The CRC32 form returns four big-endian bytes, which MsgProtocol2_2
 * compares byte for byte against the frame's first four bytes.
 */
package com.tuya.smart.security.device.utils;

import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.bean.PublishBean;
import com.tuya.smart.android.device.bean.SandO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Signatures of the cloud messages: an MD5 over the fields and the localKey (2.0, 2.1), a CRC32
 * over s, o and the ciphertext (2.2).
 */
public class CloudMqttParams {

    public static String generateSignature(PublishBean publishBean, String localKey) {
        // The fields are joined by string conversion with no separator, in this order: gwId, t,
        // pv, protocol, data, then localKey.
        return md5(publishBean.getGwId() + publishBean.getT() + publishBean.getPv() + publishBean.getProtocol() + publishBean.getData() + localKey);
    }

    /**
     * 32 hex characters.
     */
    public static String generateSignature2_1(String version, String encrypted, String localKey) {
        return md5(version + encrypted + localKey);
    }

    /**
     * Four bytes, high byte first.
     */
    public static byte[] generateSignature2_2(SandO sandO, byte[] encrypted) {
        return crc32(ByteUtlis.contact(ByteUtlis.intToBytes2(sandO.getS()), ByteUtlis.intToBytes2(sandO.getO()), encrypted));
    }

    public static byte[] crc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long value = crc32.getValue();
        // The CRC value is split into its upper and lower 16 bits. For example, 0xCBF43926 gives
        // {0xCB, 0xF4, 0x39, 0x26}.
        return ByteUtlis.contact(ByteUtlis.intToBytes2((int) (value >> 16)), ByteUtlis.intToBytes2((int) value));
    }

    private static String md5(String text) {
        try {
            return HexUtil.bytesToHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Returns null when MD5 is unavailable. MsgProtocol2_1's equals check then fails, so
            // the frame is reported as a signature error.
            return null;
        }
    }
}
