/*
 * Checks the AesCipher key exchange: a session key encrypted with null key arguments decrypts back
 * intact, and data encrypted with that session key decrypts to one 16-byte block.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norrarix.foboultra.ble.AesCipher;

import org.junit.Test;

import java.util.Arrays;

public class AesCipherTest {

    @Test
    public void challengeGivesASessionKeyThatOpensThePin() {
        // What a unit does: a random session key, sent encrypted with the app's key.
        byte[] sessionKey = "0123456789abcdef".getBytes();
        byte[] challenge = AesCipher.encrypt(null, null, null, sessionKey);
        assertEquals(16, challenge.length);

        byte[] key = AesCipher.decrypt(null, null, null, challenge);
        assertArrayEquals(sessionKey, key);

        byte[] pin = AesCipher.encrypt(key, null, null, "key-1".getBytes());
        // "key-1" is 5 bytes, so it comes back as those bytes followed by 11 zero bytes.
        assertArrayEquals(Arrays.copyOf("key-1".getBytes(), 16), AesCipher.decrypt(sessionKey, null, null, pin));
    }
}
