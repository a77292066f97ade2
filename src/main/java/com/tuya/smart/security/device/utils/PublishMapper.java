/*
 * Builds the publish beans for three message formats and encrypts them. buildPublishBean fills a
 * PublishBean whose data is a string; the two later builders share fill and keep data as an
 * object. Encrypting a PublishBean replaces its data with Base64 text in place. The 2_1 and 2_2
 * beans are instead serialized whole with fastjson: 2_2 gives the raw encrypted bytes and 2_1
 * gives the Base64 of those same bytes. Every path ends in aes, which reports failure as null, and
 * each caller passes that null on instead of throwing.
 */
package com.tuya.smart.security.device.utils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.PublishBean;
import com.tuya.smart.android.device.bean.PublishBean2_1;
import com.tuya.smart.android.device.bean.PublishBean2_2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the cloud messages and encrypts them with the device's 16-character localKey
 * (AES/ECB/PKCS5Padding).
 */
public class PublishMapper {

    private static final String TAG = "PublishMapper";

    /**
     * Only copies its arguments, with version stored as pv; data stays plaintext until
     * encryptPublishWithLocalKey replaces it.
     */
    public static PublishBean buildPublishBean(String gwId, long t, String version, int protocol, String json) {
        PublishBean publishBean = new PublishBean();
        publishBean.setGwId(gwId);
        publishBean.setT(t);
        publishBean.setPv(version);
        publishBean.setProtocol(protocol);
        publishBean.setData(json);
        return publishBean;
    }

    /**
     * Replaces data with the Base64 text of its encryption.
     */
    public static PublishBean encryptPublishWithLocalKey(PublishBean publishBean, String localKey) {
        // A null data throws here, outside the catch in aes.
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, publishBean.getData().getBytes(StandardCharsets.UTF_8), localKey);
        // On failure data becomes null, so the plaintext is not left in the bean that comes back.
        publishBean.setData(encrypted == null ? null : new String(Base64.encodeBase64(encrypted)));
        return publishBean;
    }

    public static PublishBean2_1 buildPublishBean2_1(long t, int protocol, Object data) {
        return fill(new PublishBean2_1(), t, protocol, data);
    }

    /**
     * The Base64 text of the encrypted JSON, or null when encryption fails.
     */
    public static String encryptPublishWithLocalKey2_1(PublishBean2_1 publishBean, String localKey) {
        byte[] encrypted = encryptPublishWithLocalKey2_2(publishBean, localKey);
        return encrypted == null ? null : new String(Base64.encodeBase64(encrypted));
    }

    /**
     * PublishBean2_2 fits fill's bound, so it is a PublishBean2_1 and either encrypt method
     * accepts it.
     */
    public static PublishBean2_2 buildPublishBean2_2(long t, int protocol, Object data) {
        return fill(new PublishBean2_2(), t, protocol, data);
    }

    /**
     * The encrypted JSON, or null when encryption fails.
     */
    public static byte[] encryptPublishWithLocalKey2_2(PublishBean2_1 publishBean, String localKey) {
        // fastjson serializes the bean through its getters, so the data object is nested as JSON
        // inside the plaintext.
        return aes(Cipher.ENCRYPT_MODE, JSONObject.toJSONString(publishBean).getBytes(StandardCharsets.UTF_8), localKey);
    }

    private static <T extends PublishBean2_1> T fill(T publishBean, long t, int protocol, Object data) {
        publishBean.setT(t);
        publishBean.setProtocol(protocol);
        publishBean.setData(data);
        return publishBean;
    }

    /**
     * Encrypts or decrypts (mode of Cipher) with localKey; null when the key or the data is not
     * valid.
     */
    public static byte[] aes(int mode, byte[] data, String localKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES takes only a 16, 24 or 32 byte key, so a key of any other UTF-8 length, or a
            // null key, throws and lands in the catch below.
            cipher.init(mode, new SecretKeySpec(localKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            L.e(TAG, "aes: " + e);
            // Null is the only failure signal that callers see.
            return null;
        }
    }
}
