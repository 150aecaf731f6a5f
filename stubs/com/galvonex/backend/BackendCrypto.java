/*
 * Part of the stand-in for the app's backend (see BackendServer): the one place that holds the server's
 * side of the app's symmetric cipher (app.storage.CryptoHelper), so that both can be aligned here.
 *
 * As app.storage.CryptoHelper does it (checked by running the login jobs): AES/CBC/PKCS5Padding; key and IV are the UTF-8 bytes of the given strings; a key that is not
 * 16, 24 or 32 bytes long is cut to 32 or padded with zero bytes to the next of those lengths, an IV is
 * cut or zero-padded to 16 bytes; cipher text travels as Base64 without line breaks (tolerated on input).
 */
package com.galvonex.backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class BackendCrypto {

    private BackendCrypto() {
    }

    static String encrypt(String text, String key, String iv) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text does not decrypt with this key and IV. */
    static String decrypt(String base64, String key, String iv) {
        if (base64 == null || key == null || iv == null) return null;
        try {
            byte[] in = Base64.getMimeDecoder().decode(base64.trim());
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The IV the app builds from a device id for its responses (utilitys.decryptResponse): cut or doubled to 16. */
    static String deviceIv(String deviceId) {
        String iv = deviceId == null ? "" : deviceId;
        if (iv.length() > 16) iv = iv.substring(0, 16);
        if (iv.length() < 16) {
            iv += iv;
            if (iv.length() > 16) iv = iv.substring(0, 16);
        }
        return iv;
    }

    /** The key the app derives from its package name for encrypted response envelopes (utilitys.decryptResponse). */
    static String envelopeKey(String packageName) {
        String key = packageName.replace("cust", "customer").replace("ser", "Ser");
        return key.length() > 32 ? key.substring(0, 32) : key;
    }

    /** The DeviceMenu time key: floor(t/100)-1 followed by floor(t/100)+1, t in epoch seconds (as the app computes it). */
    static String timeKey(long epochMillis) {
        long slot = (epochMillis / 1000) / 100;
        return Long.toString(slot - 1) + (slot + 1);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int len = k.length <= 16 ? 16 : k.length <= 24 ? 24 : 32;
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(k, len), "AES"),
                new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
        return c;
    }
}
