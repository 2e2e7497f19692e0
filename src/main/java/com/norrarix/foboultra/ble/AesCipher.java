/*
 * One-shot AES through javax.crypto Cipher. encrypt zero-pads its input to whole blocks, decrypt
 * passes its input as given, and both go through run, which fills in the default key and
 * transformation when they are missing. Any crypto failure becomes an unchecked
 * IllegalStateException.
 */
package com.norrarix.foboultra.ble;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the unit handshake: a unit's challenge is decrypted with the app's own key into the
 * session key, and the PIN and commands are encrypted with that session key. Without an iv and a
 * transformation, as every caller passes, it is AES/ECB without padding.
 */
public class AesCipher {

    // The app's own key, used when no key is given. The units' firmware holds the real one, which
    // is not in this code; this placeholder has the same size.
    private static final byte[] APP_KEY = new byte[16];

    /**
     * The data is zero-padded to whole 16-byte blocks.
     */
    public static byte[] encrypt(byte[] key, byte[] iv, String transformation, byte[] data) {
        // Example: 5 bytes become 16, 16 stay 16, and 17 become 32; an empty array stays empty.
        // The padding is needed because NoPadding rejects partial blocks.
        return run(Cipher.ENCRYPT_MODE, key, iv, transformation, Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    /**
     * Under the default transformation the input must be a whole number of 16-byte blocks; nothing
     * is stripped, so zero padding added by encrypt comes back in the output.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, String transformation, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, iv, transformation, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] iv, String transformation, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation != null ? transformation : "AES/ECB/NoPadding");
            SecretKeySpec secret = new SecretKeySpec(key != null ? key : APP_KEY, "AES");
            // An iv is given only for transformations that take one; ECB is initialised without
            // parameters.
            if (iv != null) {
                cipher.init(mode, secret, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, secret);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
