/*
 * Encrypts and decrypts message bodies symmetrically: encry and decry make the same type check, so
 * an empty or null type passes the text through both ways. The AES type builds its key in aesKey
 * and uses one cipher setup. Any other type throws a checked Exception that names it. Text that
 * encry produces with a key is what decry takes back with the same key.
 */
package com.taldalin.hybrid.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Body encryption for the card cloud and the rest service. Type "" (or null) leaves the text as it
 * is; "AES" uses AES/ECB/PKCS5Padding with the UTF-8 bytes of the key (16, 24 or 32 bytes), the
 * cipher text travelling as Base64.
 */
public class EncryUtil {

    public static final String TYPE_AES = "AES";

    public static String encry(String text, String type, String key) throws Exception {
        if (type == null || type.length() == 0) {
            return text;
        }
        // The type is matched without case, so "aes" and "Aes" select AES as well.
        if (TYPE_AES.equalsIgnoreCase(type)) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
            byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
        throw new Exception("不支持的加密方式：" + type);
    }

    public static String decry(String text, String type, String key) throws Exception {
        if (type == null || type.length() == 0) {
            return text;
        }
        if (TYPE_AES.equalsIgnoreCase(type)) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
            // Trimming the text and decoding with DEFAULT lets Base64 with surrounding whitespace
            // or line breaks through. The NO_WRAP output of encry decodes unchanged.
            byte[] data = cipher.doFinal(Base64.decode(text.trim(), Base64.DEFAULT));
            return new String(data, "UTF-8");
        }
        throw new Exception("不支持的解密方式：" + type);
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        return new SecretKeySpec(key.getBytes("UTF-8"), TYPE_AES);
    }
}
