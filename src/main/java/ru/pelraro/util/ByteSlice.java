/*
 * Keeps a window (offset, length) over a byte array, and slices may share that array.
 * Constructors, tail, sub and assign share it, while copy, copyRange, append and appendSlice
 * allocate a new one. Characters are read by widening single bytes, and strings are encoded with
 * the platform default charset, so each byte counts as one position.
 */
package ru.pelraro.util;

import android.text.Html;

public class ByteSlice {
    public int offset;
    public int length;
    public byte[] data;

    /**
     * Starts with an empty array rather than null, so length, append and toString work on a fresh
     * instance.
     */
    public ByteSlice() {
        reset();
    }

    void setByte(int offset, byte value) {
        data[this.offset + offset] = value;
    }


    public ByteSlice(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public ByteSlice(ByteSlice slice) {
        this.data = slice.data;
        this.offset = slice.offset;
        this.length = slice.length;
    }

    public ByteSlice(byte[] data) {
        this.data = data;
        this.offset = 0;
        this.length = data.length;
    }

    /**
     * Compares from the end. Slices of different lengths are unequal without a scan, and two empty
     * slices are equal.
     */
    public boolean contentEquals(ByteSlice other) {
        boolean res = false;
        if (length() == other.length()) {
            res = true;
            for (int i = length() - 1; i >= 0; i--)
                if (charAt(i) != other.charAt(i)) {
                    res = false;
                    break;
                }
        }
        return res;
    }

    public int compareIgnoreCase(ByteSlice another) {
        return toString().compareToIgnoreCase(another.toString());
    }

    /**
     * Copies the whole backing array, not just the window, and keeps offset and length, so later
     * writes to the old array do not reach the copy.
     */
    public ByteSlice copy() {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return new ByteSlice(copy, offset, length);
    }

    /**
     * start is relative to this slice. For example, offset 4, start 2 and npos 3 copy data[6..8]
     * into a new array starting at zero.
     */
    public ByteSlice copyRange(int start, int npos) {
        byte[] copy = new byte[npos];
        System.arraycopy(data, offset + start, copy, 0, npos);
        return new ByteSlice(copy, 0, npos);
    }

    public void reset() {
        data = new byte[0];
        offset = 0;
        length = 0;
    }

    /**
     * Builds a new array holding the window followed by bytes and resets offset to zero. Other
     * slices sharing the old array keep the old contents.
     */
    public ByteSlice append(byte[] bytes) {
        byte[] temp = new byte[length + bytes.length];
        System.arraycopy(data, offset, temp, 0, length);
        System.arraycopy(bytes, 0, temp, length, bytes.length);
        data = temp;
        offset = 0;
        length = data.length;
        return this;
    }

    public ByteSlice appendString(String str) {
        return append(str.getBytes());
    }

    public ByteSlice appendSlice(ByteSlice other) {
        byte[] temp = new byte[length + other.length()];
        System.arraycopy(data, offset, temp, 0, length);
        System.arraycopy(other.data, other.offset, temp, length, other.length());
        data = temp;
        offset = 0;
        length = data.length;
        return this;
    }

    char charAt(int offset) {
        return (char) data[this.offset + offset];
    }

    /**
     * Narrows the window one byte at a time through tail and assign until the first byte is not
     * whitespace or the slice is empty. The array itself is untouched.
     */
    public void trimLeadingWhitespace() {
        while (length > 0 && Character.isWhitespace(charAt(0))) assign(tail(1));
    }

    /**
     * The result is relative to offset. For example, 'b' in a window "abc" starting at 10 gives 1,
     * and an absent byte gives -1.
     */
    public int indexOfChar(char ch) {
        int pos = -1;
        for (int i = this.offset; i < this.offset + this.length; i++) {
            if (data[i] == ch) {
                pos = i - this.offset;
                break;
            }
        }
        return pos;
    }

    /**
     * Decodes the entire backing array, ignoring offset and length.
     */
    public String toFullString() {
        return new String(data, 0, data.length);
    }

    @Override
    public final String toString() {
        return new String(data, offset, length);
    }

    public ByteSlice(String str) {
        // The length is the encoded byte count, not str.length(), so multi-byte characters are
        // fully covered.
        setString(str, 0, str.getBytes().length);
    }

    public ByteSlice(String str, int offset, int length) {
        setString(str, offset, length);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Parses the window as HTML through Android's Html, dropping markup and decoding entities.
     */
    public String toPlainText() {
        return Html.fromHtml(toString()).toString();
    }

    public final int length() {
        return length;
    }

    public final void setString(String str, int offset, int length) {
        data = str.getBytes();
        this.offset = offset;
        this.length = length;
    }

    public final void assign(ByteSlice other) {
        data = other.data;
        offset = other.offset;
        length = other.length;
    }

    /**
     * Shares the array. by must not exceed length, or the new length goes negative.
     */
    public final ByteSlice tail(int by) {
        return new ByteSlice(data, offset + by, length - by);
    }

    public ByteSlice sub(int offset, int length) {
        return new ByteSlice(data, this.offset + offset, length);
    }

}
