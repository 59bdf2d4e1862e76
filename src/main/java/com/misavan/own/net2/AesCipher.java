/*
 * Encrypts and decrypts request parameters with AES in CBC mode, using two fixed key and IV pairs
 * held as hex text. Each public method picks a pair and passes it to encrypt or decrypt. Those
 * build a new Cipher through cipher(), which turns the hex text into bytes with hex(). Ciphertext
 * travels as unwrapped Base64.
 */
package com.misavan.own.net2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器参数加解密：AES/CBC/PKCS5Padding，固定 IV，结果 Base64。
 * Primary 用于分享二维码，Secondary 用于密码、did 等参数。相同明文得到相同密文。
 * 服务器（stubs/server）用同一方案和密钥。解密失败返回 ""。
 */
public final class AesCipher {

    private static final String PRIMARY_KEY = "58c9ef7223879499aede5f9af3861c51";
    private static final String PRIMARY_IV = "9c31175ed4eaed9dad186c5ee3de50c1";
    private static final String SECONDARY_KEY = "ac37ba7b5f9534820ba20e10b1b2ce7d";
    private static final String SECONDARY_IV = "4ffc8668f86e36c50b7f5582758f1ef9";

    private AesCipher() {
    }

    public static String encryptPrimary(String text) {
        return encrypt(text, PRIMARY_KEY, PRIMARY_IV);
    }

    public static String decryptPrimary(String text) {
        return decrypt(text, PRIMARY_KEY, PRIMARY_IV);
    }

    public static String encryptSecondary(String text) {
        return encrypt(text, SECONDARY_KEY, SECONDARY_IV);
    }

    public static String decryptSecondary(String text) {
        return decrypt(text, SECONDARY_KEY, SECONDARY_IV);
    }

    private static String encrypt(String text, String key, String iv) {
        // Null gives "" at once. An empty string still encrypts to one full padded 16-byte block.
        if (text == null) return "";
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 text on one line, so it fits in a single form value.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decrypt(String text, String key, String iv) {
        // A failed decryption and an empty plaintext both come back as "", so callers cannot tell
        // them apart. Bad Base64 also ends in "" through the catch.
        if (text == null || text.isEmpty()) return "";
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        // A new Cipher per call means no cipher state is shared between calls or threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hex(key), "AES"), new IvParameterSpec(hex(iv)));
        return cipher;
    }

    private static byte[] hex(String s) {
        // Reads two hex digits per byte: "0a1f" gives {0x0a, 0x1f}. Each 32-character constant
        // becomes 16 bytes, and an odd trailing digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
