/*
 * Turns the stored profile strings back into text: decrypt Base64-decodes the value, AES-decrypts
 * it with KEY and reads the bytes as UTF-8. Any failure, such as bad Base64 or bad padding, logs
 * and returns an empty string instead of throwing.
 */
package com.nathnetwork.btv.encryption;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
    // The stored server, user name and password are Base64 of AES (ECB, PKCS5 padding) under this key.
    public static final byte[] KEY = "s3archP4nelK3y!6".getBytes(StandardCharsets.UTF_8);

    public static String decrypt(String value) {
        // An empty setting, the default when nothing is stored, skips the cipher entirely.
        if (value.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "Cannot decrypt a stored value", e);
            return "";
        }
    }
}
