/*
 * Compares the in-place Blowfish routines with the JDK cipher in ECB mode without padding, on a
 * 16-byte input of two blocks, and checks that decrypt restores the plaintext.
 */
package ru.pelraro.mailbox.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BlowfishTest {

    /** The code packs each 32-bit half of a block low byte first; the JDK high byte first. */
    private static byte[] swapWords(byte[] data) {
        byte[] swapped = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Reverses each group of four bytes: index 0 reads 3, 1 reads 2 and 5 reads 6. The
            // length must be a multiple of 4.
            swapped[i] = data[(i & ~3) + 3 - (i & 3)];
        }
        return swapped;
    }

    @Test
    public void matchesTheJdkCipherBothWays() throws Exception {
        byte[] key = "mail key 2014".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "sixteen bytes!!!".getBytes(StandardCharsets.US_ASCII);
        Cipher jdk = Cipher.getInstance("Blowfish/ECB/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));

        byte[] data = plain.clone();
        Blowfish.encrypt(key, key.length, data, data.length);
        // Words are swapped on the way into and out of the JDK cipher, so both results share one
        // byte order.
        assertArrayEquals(swapWords(jdk.doFinal(swapWords(plain))), data);
        Blowfish.decrypt(key, key.length, data, data.length);
        assertArrayEquals(plain, data);
    }
}
