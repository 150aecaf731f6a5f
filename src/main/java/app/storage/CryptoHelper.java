package app.storage;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric string cipher shared by the app and its server: AES/CBC/PKCS5Padding, text as UTF-8,
 * cipher text as standard Base64 (no line breaks; line breaks are ignored when decoding).
 * Key: the UTF-8 bytes of the key string, zero-padded to 16, 24 or 32 bytes (cut at 32).
 * IV: the UTF-8 bytes of the IV string, zero-padded or cut to 16 bytes; the two-argument forms use the
 * key string as the IV string. A failure gives "".
 */
public class CryptoHelper {

    public String encrypt(String text, String key, String iv) {
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public String encrypt(String text, String key) {
        return encrypt(text, key, key);
    }

    public String decrypt(String cipherText, String key, String iv) {
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
            byte[] out = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public String decrypt(String cipherText, String key) {
        return decrypt(cipherText, key, key);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int size = k.length <= 16 ? 16 : k.length <= 24 ? 24 : 32;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(k, size), "AES"),
                new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
        return cipher;
    }
}
