package ru.pelraro.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * UTF-8 text from bytes, and the Base64 form in which encrypted bytes are kept as text.
 */
public final class Utf8Codec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Utf8Codec() {
    }

    public static String bytesToString(byte[] data) {
        // Invalid UTF-8 sequences become replacement characters; this never throws.
        return new String(data, UTF8);
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        return new String(data, offset, length, UTF8);
    }

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the text on one line. decode with DEFAULT reads both wrapped and unwrapped
        // text.
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Malformed Base64 throws IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
