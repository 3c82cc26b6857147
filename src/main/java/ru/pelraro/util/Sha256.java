/*
 * Computes the SHA-256 digest of a string's UTF-8 bytes and returns the raw digest bytes. A fresh
 * MessageDigest is made on every call, so calls share no digest state.
 */
package ru.pelraro.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256 {
    public static byte[] sha256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = text.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        return digest.digest();
    }
}
