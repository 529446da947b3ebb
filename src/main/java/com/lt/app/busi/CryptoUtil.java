/*
 * Decrypts a config blob laid out as a 16-byte IV followed by AES-CBC ciphertext, using the MD5 of
 * the key string as a 128-bit AES key, and returns the UTF-8 text or null.
 */
package com.lt.app.busi;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密配置: 16 字节 IV + AES/CBC/PKCS5Padding 密文, 密钥为 MD5(key)
 */
public final class CryptoUtil {

    public static String decrypt(byte[] data, String key) {
        // At least one byte must follow the IV. A wrong key or corrupt data makes doFinal throw,
        // which also ends in null.
        if (data == null || data.length <= 16 || key == null) {
            return null;
        }
        try {
            byte[] secret = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
