/*
 * Converts byte arrays to uppercase hex strings and back. It also wraps an array as a value with
 * content-based equality and a hash computed once at construction, so it can serve as a map or set
 * key. fromHex accepts only strings that decode to exactly byteLength bytes.
 */
package ru.pelraro.cloud.utils;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class HexBytes {
    
    /**
     * Public and non-final, so changing it changes what fromHex accepts for every caller.
     */
    public static int byteLength = 20;
    
    public static String toHex(byte[] bytes) {
        
       StringBuilder sb = new StringBuilder();
       for( int i = 0 ; i < bytes.length ; i++ ) {
          byte b    = bytes[i];
          // Masking before the shift stops a negative byte from sign-extending: b = 0xAB gives
          // high 0x0A and low 0x0B, appended as "AB".
          byte high = (byte)((0xF0 & b) >> 4);
          byte low  = (byte)( 0x0F & b);
          sb.append(HEX_DIGITS[high]);
          sb.append(HEX_DIGITS[low]);
       }
       return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        // The length is halved with truncation, so a 41-character string still yields 20 bytes and
        // its last character is ignored.
        int len = hex.length() / 2;
        if( len != byteLength)
            throw new InvalidParameterException();
        byte[] bytes = new byte[len];
        for( int i = 0 ; i < len ; i++ ) {
            String x = hex.substring(i * 2, i * 2 + 2);
            Integer byteValue =  Integer.decode("0x" + x);
            // A pair such as "FF" decodes to 255, and byteValue wraps it to -1.
            bytes[i] = byteValue.byteValue();
        }
        return bytes;
    }
    
    private final byte[] bytes;
    private int hash;
    
    /**
     * The array is stored as passed and hashed now, so later changes to it make hashCode disagree
     * with equals.
     */
    public HexBytes(byte[] bytes) {
        this.bytes = bytes;
        ByteBuffer.wrap(bytes);
        hash = Arrays.hashCode(this.bytes);
    }
    
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof HexBytes))
            return false;
        return Arrays.equals(bytes, ((HexBytes) obj).bytes);
    }

    public String toHexString() {
        return toHex(bytes);
    }
    
    @Override
    public String toString() {
        return toHex(bytes);
    }
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    

}
