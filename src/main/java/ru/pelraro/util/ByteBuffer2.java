/*
 * Keeps a growable queue of bytes and encodes or decodes binary fields in it. Writes append at
 * writeIndex, reads consume from readIndex, and the bytes between the two are the unread data. The
 * constructors, recycle and ensureCapacity take arrays from ByteArrayPool, and release, recycle
 * and ensureCapacity hand arrays back. Integers can be read and written in either byte order.
 * Strings have several layouts: count-prefixed single bytes, UTF-16 with a byte-count prefix,
 * modified UTF-8, code-page bytes via MiscUtils, and UTF-8 via Utf8Codec; some readers pick a
 * decoder by first scanning the bytes with isValidUtf8. Peek methods inspect bytes without
 * consuming them, and reads past writeIndex throw IOException.
 */
package ru.pelraro.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "ByteBuffer")
public class ByteBuffer2 {
    private static final String CLASS_TAG = "ByteBuffer";
    private static final boolean DEBUG = false;
    private static final boolean TRACE = false;
    /**
     * Starting capacity for the no-argument constructor, recycle and clear; writes grow past it
     * through ensureCapacity.
     */
    private static final int DEFAULT_SIZE = 32;
    private static final Log LOG = Log.forClass(ByteBuffer2.class);
    /**
     * Unread bytes occupy [readIndex, writeIndex), and the code keeps readIndex <= writeIndex <=
     * buffer.length; the field is null after release.
     */
    private byte[] buffer;
    private int readIndex;
    private int writeIndex;

    public ByteBuffer2() {
        this.buffer = ByteArrayPool.obtain(DEFAULT_SIZE);
    }

    /**
     * The parameter shadows the DEFAULT_SIZE constant, so the requested capacity is the caller's
     * value.
     */
    public ByteBuffer2(int DEFAULT_SIZE) {
        this.buffer = ByteArrayPool.obtain(DEFAULT_SIZE);
    }

    /**
     * Copies only the unread bytes of base, so the copy starts at index 0 with writeIndex equal to
     * base.remaining(); base's indices are left as they were.
     */
    public ByteBuffer2(ByteBuffer2 base) {
        this.buffer = ByteArrayPool.obtain(base.remaining() + 1);
        System.arraycopy(base.buffer, base.readIndex, this.buffer, 0, base.remaining());
        this.writeIndex = base.remaining();
        this.readIndex = 0;
    }

    /**
     * Returns the array to the pool and nulls the field, so later reads or writes fail until reset
     * supplies a new array.
     */
    public synchronized void release() {
        ByteArrayPool.recycle(this.buffer);
        this.buffer = null;
    }

    /**
     * Returns the live backing array, not a copy; valid data lies only between getReadIndex and
     * getWriteIndex.
     */
    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getReadIndex() {
        return this.readIndex;
    }

    /**
     * Adopts the caller's array directly, bypassing the pool and without checking that the indices
     * fit it.
     */
    public void reset(byte[] buffer, int readIndex, int writeIndex) {
        this.buffer = buffer;
        this.writeIndex = writeIndex;
        this.readIndex = readIndex;
    }

    /**
     * Guarantees length free bytes after writeIndex. Example: array of 32, readIndex 10,
     * writeIndex 30, length 5: the tail has 2 bytes, but tail plus the 10 consumed bytes is 12, so
     * the 20 unread bytes are compacted to the front. With length 15 instead, 12 is too small, so
     * a pooled array requested at 35 bytes receives the 20 bytes.
     */
    private synchronized void ensureCapacity(int length) {
        byte[] buffer = this.buffer;
        int bufferLength = buffer.length;
        int readIndex = this.readIndex;
        int writeIndex = this.writeIndex;
        // Nothing moves when the tail already has room.
        if (length > bufferLength - writeIndex) {
            byte[] newBuffer;
            if (length > (bufferLength - writeIndex) + readIndex) {
                newBuffer = ByteArrayPool.obtain(((writeIndex - readIndex) + length));
                System.arraycopy(buffer, readIndex, newBuffer, 0, writeIndex - readIndex);
                // The old array goes back to the pool only after its unread bytes have been copied
                // out.
                ByteArrayPool.recycle(buffer);
                this.buffer = newBuffer;
            } else {
                // Enough room after compaction: move unread bytes to the start via a temporary array
                newBuffer = ByteArrayPool.obtain((writeIndex - readIndex));
                System.arraycopy(buffer, readIndex, newBuffer, 0, writeIndex - readIndex);
                System.arraycopy(newBuffer, 0, buffer, 0, writeIndex - readIndex);
                ByteArrayPool.recycle(newBuffer);
            }
            // Both branches leave the unread bytes at index 0, so both indices shift down by the
            // old readIndex.
            this.writeIndex -= this.readIndex;
            this.readIndex = 0;
        }
    }

    /**
     * The second argument is used as the source offset and the third as the byte count; capacity
     * is ensured before the copy because ensureCapacity may replace this.buffer.
     */
    public synchronized void writeBytes(byte[] value, int readIndex, int writeIndex) {
        ensureCapacity(writeIndex);
        System.arraycopy(value, readIndex, this.buffer, this.writeIndex, writeIndex);
        this.writeIndex += writeIndex;
    }

    public synchronized void writeBytes(byte[] value) {
        writeBytes(value, 0, value.length);
    }

    /**
     * Copies the given count into value at the given destination offset and consumes it; when
     * fewer bytes remain it throws IOException and consumes nothing.
     */
    public synchronized void readBytes(byte[] value, int readIndex, int writeIndex) throws IOException {
        if (writeIndex > this.writeIndex - this.readIndex) {
            throw new IOException();
        }
        System.arraycopy(this.buffer, this.readIndex, value, readIndex, writeIndex);
        this.readIndex += writeIndex;
    }

    public synchronized void readBytes(byte[] value) throws IOException {
        readBytes(value, 0, value.length);
    }

    public synchronized int remaining() {
        return this.writeIndex - this.readIndex;
    }

    public synchronized void writeByte(int value) {
        ensureCapacity(1);
        byte[] data = this.buffer;
        int i = this.writeIndex;
        this.writeIndex = i + 1;
        data[i] = (byte) value;
    }

    /**
     * Returns the signed byte value, -128 to 127; readUnsignedByte gives 0 to 255.
     */
    public synchronized int readByte() throws IOException {
        if (this.readIndex >= this.writeIndex) {
            throw new IOException();
        }
        byte[] data = this.buffer;
        int i = this.readIndex;
        this.readIndex = i + 1;
        return data[i];
    }

    /**
     * Appends another's unread bytes without advancing another's readIndex, so the source still
     * holds them; a null or empty source adds nothing.
     */
    public synchronized void writeBuffer(ByteBuffer2 another) {
        if (another != null) {
            int len = another.remaining();
            if (len > 0) {
                writeBytes(another.buffer, another.readIndex, len);
            }
        }
    }

    /**
     * Peek methods decode at readIndex plus offset without consuming, and they throw IOException
     * when the field would pass writeIndex. Example: bytes 01 02 03 04 give 0x04030201 here and
     * 0x01020304 from peekIntBE.
     */
    public final synchronized int peekIntLE(int offset) throws IOException {
        int value;
        byte[] buffer = this.buffer;
        int dataOffset = this.readIndex + offset;
        if (dataOffset + 4 > this.writeIndex) {
            throw new IOException();
        }
        value = buffer[dataOffset] & 255;
        dataOffset++;
        value |= (buffer[dataOffset] & 255) << 8;
        dataOffset++;
        value |= (buffer[dataOffset] & 255) << 16;
        // The last byte sits at dataOffset + 1 because dataOffset was advanced only twice.
        return value | ((buffer[dataOffset + 1] & 255) << 24);
    }

    /**
     * Returns 0 to 65535: bytes 12 34 give 0x1234 here, while peekShortLE gives 0x3412.
     */
    public final synchronized int peekShortBE(int offset) throws IOException {
        int value;
        byte[] buffer = this.buffer;
        int dataOffset = this.readIndex + offset;
        if (dataOffset + 2 > this.writeIndex) {
            throw new IOException();
        }
        value = (buffer[dataOffset] & 255) << 8;
        return value | (buffer[dataOffset + 1] & 255);
    }

    public final synchronized int peekShortLE(int offset) throws IOException {
        int value;
        byte[] buffer = this.buffer;
        int dataOffset = this.readIndex + offset;
        if (dataOffset + 2 > this.writeIndex) {
            throw new IOException();
        }
        value = buffer[dataOffset] & 255;
        return value | ((buffer[dataOffset + 1] & 255) << 8);
    }

    public final synchronized int peekIntBE(int offset) throws IOException {
        int value;
        byte[] buffer = this.buffer;
        int dataOffset = this.readIndex + offset;
        if (dataOffset + 4 > this.writeIndex) {
            throw new IOException();
        }
        value = (buffer[dataOffset] & 255) << 24;
        dataOffset++;
        value |= (buffer[dataOffset] & 255) << 16;
        dataOffset++;
        value |= (buffer[dataOffset] & 255) << 8;
        return value | (buffer[dataOffset + 1] & 255);
    }

    /**
     * Decodes exactly as peekIntLE does, low byte first.
     */
    public final synchronized int peekIntLE2(int offset) throws IOException {
        int value;
        byte[] buffer = this.buffer;
        int dataOffset = this.readIndex + offset;
        if (dataOffset + 4 > this.writeIndex) {
            throw new IOException();
        }
        value = buffer[dataOffset] & 255;
        dataOffset++;
        value |= (buffer[dataOffset] & 255) << 8;
        dataOffset++;
        value |= (buffer[dataOffset] & 255) << 16;
        return value | ((buffer[dataOffset + 1] & 255) << 24);
    }

    public final synchronized int peekByte(int offset) throws IOException {
        byte[] buffer = this.buffer;
        int dataOffset = this.readIndex + offset;
        if (dataOffset + 1 > this.writeIndex) {
            throw new IOException();
        }
        return buffer[dataOffset] & 255;
    }

    /**
     * Throws before moving when fewer than length bytes remain.
     */
    public final synchronized void skip(int length) throws IOException {
        if (this.readIndex + length > this.writeIndex) {
            throw new IOException();
        }
        this.readIndex += length;
    }

    /**
     * Peeks first, so a short buffer throws without moving readIndex; only then are the 4 bytes
     * consumed.
     */
    public final synchronized int readIntLE() throws IOException {
        int value = peekIntLE(0);
        this.readIndex += 4;
        return value;
    }

    public final synchronized int readIntBE() throws IOException {
        int value = peekIntBE(0);
        this.readIndex += 4;
        return value;
    }

    public final synchronized int readIntLE2() throws IOException {
        int value = peekIntLE2(0);
        this.readIndex += 4;
        return value;
    }

    public final synchronized int readShortBE() throws IOException {
        int value = peekShortBE(0);
        this.readIndex += 2;
        return value;
    }

    public final synchronized int readShortLE() throws IOException {
        int value = peekShortLE(0);
        this.readIndex += 2;
        return value;
    }

    /**
     * Moves length bytes from another into this buffer and consumes them from another. The
     * remaining check comes first, so a failure leaves both buffers untouched, and ensureCapacity
     * runs before this.buffer is read because it may swap the array.
     */
    public synchronized void writeFrom(ByteBuffer2 another, int length) throws IOException {
        if (another.remaining() < length) {
            throw new IOException();
        }
        ensureCapacity(length);
        another.readBytes(buffer, writeIndex, length);
        writeIndex += length;
    }

    /**
     * Integers written through writeInt are always little-endian.
     */
    public synchronized void writeInt(int value) {
        writeIntLE(value);
    }

    /**
     * Reserves 4 bytes but writes only 2, high byte first, so 0x1234 becomes 12 34.
     */
    public synchronized void writeShortBE(int value) {
        ensureCapacity(4);
        byte[] buffer = this.buffer;
        int offset = writeIndex;
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        writeIndex += 2;
    }

    /**
     * Low byte first, so 0x1234 becomes 34 12.
     */
    public synchronized void writeShortLE(int value) {
        ensureCapacity(4);
        byte[] buffer = this.buffer;
        int offset = writeIndex;
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        writeIndex += 2;
    }

    /**
     * Writes the low byte first: 0x01020304 becomes 04 03 02 01.
     */
    public synchronized void writeIntLE(int value) {
        ensureCapacity(4);
        byte[] buffer = this.buffer;
        int offset2 = writeIndex;
        int offset = offset2 + 1;
        buffer[offset2] = (byte) value;
        offset2 = offset + 1;
        buffer[offset] = (byte) (value >> 8);
        buffer[offset2] = (byte) (value >> 16);
        buffer[offset2 + 1] = (byte) (value >> 24);
        writeIndex += 4;
    }

    /**
     * High byte first: 0x01020304 becomes 01 02 03 04.
     */
    public synchronized void writeIntBE(int value) {
        ensureCapacity(4);
        byte[] buffer = this.buffer;
        int offset2 = writeIndex;
        int offset = offset2 + 1;
        buffer[offset2] = (byte) (value >> 24);
        offset2 = offset + 1;
        buffer[offset] = (byte) (value >> 16);
        buffer[offset2] = (byte) (value >> 8);
        buffer[offset2 + 1] = (byte) value;
        writeIndex += 4;
    }

    /**
     * Reads the low 32 bits first, then the high 32. The mask stops a negative low word from
     * filling the upper half with ones, so a low word of -1 and a high word of 0 give 4294967295.
     */
    public synchronized long readLong() throws IOException {
        long low = ((long) readIntLE()) & 4294967295L;
        return (((long) readIntLE()) << 32) | low;
    }

    /**
     * The loop writes explicit zeros because positions past writeIndex can still hold bytes left
     * there by compaction or by earlier content.
     */
    public synchronized void writeZeros(int amount) {
        ensureCapacity(amount);
        byte[] buffer = this.buffer;
        int offset = writeIndex;
        for (int i = 0; i < amount; i++) {
            buffer[offset] = 0;
            offset++;
        }
        writeIndex += amount;
    }

    /**
     * Writes a 4-byte little-endian count of value's unread bytes, then those bytes; value itself
     * is not consumed.
     */
    public synchronized void writeLengthPrefixed(ByteBuffer2 value) {
        int remaining = value.remaining();
        ensureCapacity(remaining + 4);
        writeInt(remaining);
        writeBuffer(value);
    }

    /**
     * Layout: a little-endian int char count, then one byte per char that keeps only the char's
     * low 8 bits, so U+0416 is stored as 16. Null and empty strings both write a zero count.
     */
    public synchronized void writeString(String value) {
        if (value != null) {
            int vLength = value.length();
            if (vLength > 0) {
                ensureCapacity(vLength + 4);
                writeInt(vLength);
                byte[] buffer = this.buffer;
                int offset = writeIndex;
                for (int i = 0; i < vLength; i++) {
                    buffer[offset] = (byte) value.charAt(i);
                    offset++;
                }
                writeIndex += vLength;
                return;
            }
        }
        writeInt(0);
    }

    /**
     * Uses the same one-byte-per-char truncation as writeString but writes no length prefix; null
     * or empty writes nothing.
     */
    public synchronized void writeRawBytes(String value) {
        if (value != null) {
            int vLength = value.length();
            if (vLength > 0) {
                ensureCapacity(vLength);
                byte[] buffer = this.buffer;
                int offset = writeIndex;
                for (int i = 0; i < vLength; i++) {
                    buffer[offset] = (byte) value.charAt(i);
                    offset++;
                }
                writeIndex += vLength;
            }
        }
    }

    /**
     * Layout: a little-endian int byte count, twice the char count, then each char low byte first.
     * Example: "A" gives 02 00 00 00 41 00. Null and empty strings write a zero count.
     */
    public synchronized void writeStringUtf16(String value) {
        if (value != null) {
            int vLength = value.length();
            if (vLength > 0) {
                ensureCapacity(vLength*2 + 4);
                writeInt(vLength*2);
                byte[] buffer = this.buffer;
                int offset = writeIndex;
                for (int i = 0; i < vLength; i++) {
                    int offset2 = offset + 1;
                    char vChar = value.charAt(i);
                    buffer[offset] = (byte) vChar;
                    offset = offset2 + 1;
                    buffer[offset2] = (byte) (vChar >> 8);
                }
                writeIndex += vLength*2;
                return;
            }
        }
        writeInt(0);
    }

    /**
     * Writes each char high byte first and adds no length prefix, unlike writeStringUtf16; null or
     * empty writes a four-byte zero instead of nothing.
     */
    public synchronized void writeStringUtf16Raw(String value) {
        if (value != null) {
            int vLength = value.length();
            if (vLength > 0) {
                ensureCapacity(vLength*2);
                int offset = writeIndex;
                for (int i = 0; i < vLength; i++) {
                    writeShortBE(value.charAt(i));
                }
                return;
            }
        }
        writeInt(0);
    }

    /**
     * Layout: a little-endian total size, then a little-endian element count, then each element in
     * writeString form. The body is built in a temporary buffer because its size must come first,
     * and that temporary array goes back to the pool afterwards.
     */
    public synchronized void writeStringArray(String[] value) {
        ByteBuffer2 writeBuffer = new ByteBuffer2();
        int length = value == null ? 0 : value.length;
        writeBuffer.writeInt(length);
        for (int i = 0; i < length; i++) {
            writeBuffer.writeString(value[i]);
        }
        writeInt(writeBuffer.remaining());
        writeBuffer(writeBuffer);
        writeBuffer.release();
    }

    /**
     * Same layout as writeStringArray, but each element uses writeStringUtf16.
     */
    public synchronized void writeStringArray2(String[] value) {
        ByteBuffer2 writeBuffer = new ByteBuffer2();
        int length = value == null ? 0 : value.length;
        writeBuffer.writeInt(length);
        for (int i = 0; i < length; i++) {
            writeBuffer.writeStringUtf16(value[i]);
        }
        writeInt(writeBuffer.remaining());
        writeBuffer(writeBuffer);
        writeBuffer.release();
    }

    /**
     * Reads what writeStringArray writes. A total size of zero or less yields null rather than an
     * empty array; otherwise the size is not checked further, and the count decides how many
     * strings are read.
     */
    public synchronized String[] readStringArray() throws IOException {
        String[] answer = null;
        int dataLength = readIntLE();
        if (dataLength > 0) {
            int count = readIntLE();
            checkArrayCount(count);
            answer = new String[count];
            for (int i = 0; i < count; i++) {
                answer[i] = readString();
            }
        }
        return answer;
    }

    public synchronized String[] readStringArray2() throws IOException {
        String[] answer = null;
        int dataLength = readIntLE();
        if (dataLength > 0) {
            int count = readIntLE();
            checkArrayCount(count);
            answer = new String[count];
            for (int i = 0; i < count; i++) {
                answer[i] = readUtf16();
            }
        }
        return answer;
    }

    // Every array element starts with a 4-byte length prefix
    private synchronized void checkArrayCount(int count) throws IOException {
        // Example: with 12 bytes left, any count above 3 throws before an array of that size is
        // allocated.
        if (count < 0 || count > remaining() / 4) {
            throw new IOException();
        }
    }

    public synchronized int readUnsignedByte() throws IOException {
        return readByte() & 255;
    }

    /**
     * Reads a little-endian char count, then that many bytes, each widened unsigned to a char from
     * 0 to 255; a count of zero or less gives an empty string.
     */
    public synchronized String readString() throws IOException {
        StringBuilder s = new StringBuilder();
        int len = readIntLE();
        while (--len >= 0) {
            s.append((char) readUnsignedByte());
        }
        return s.toString();
    }

    public synchronized String readFixedString(int len) throws IOException {
        StringBuilder s = new StringBuilder();
        while (--len >= 0) {
            s.append((char) readUnsignedByte());
        }
        return s.toString();
    }

    /**
     * Reads length - 1 bytes as chars, then skips one more byte, so length counts the terminator;
     * a length of 0 or 1 reads no chars but still skips one byte.
     */
    public synchronized String readTerminatedString(int length) throws IOException {
        StringBuilder s = new StringBuilder();
        while (--length > 0) {
            s.append((char) readUnsignedByte());
        }
        skip(1);
        return s.toString();
    }

    public synchronized String readStringLower() throws IOException {
        String ss = readString();
        return ss.toLowerCase();
    }

    /**
     * The prefix is a byte count, read as pairs with the low byte first. An odd count leaves len
     * at -1 after the loop: the spare byte is consumed, and defaultValue, when non-null, replaces
     * the decoded text. Example: a count of 5 reads two chars, then one extra byte.
     */
    public synchronized String readUtf16String(String defaultValue) throws IOException {
        StringBuilder s = new StringBuilder();
        int len = readIntLE();
        while (true) {
            len -= 2;
            if (len < 0) {
                break;
            }
            // The high byte comes from signed readByte; for values of 0x80 or more, the sign bits
            // above bit 15 are dropped by the char cast.
            s.append((char) (readUnsignedByte() | (readByte() << 8)));
        }
        if (len == -1) {
            readByte();
            if (defaultValue != null) {
                return defaultValue;
            }
        }
        return s.toString();
    }

    /**
     * Like readUtf16String, but the byte count is passed in and each pair is read high byte first.
     */
    public synchronized String readUtf16StringSized(int bytes, String defaultValue) throws IOException {
        StringBuilder s = new StringBuilder();
        while (true) {
            bytes -= 2;
            if (bytes < 0) {
                break;
            }
            s.append((char) readShortBE());
        }
        if (bytes == -1) {
            readByte();
            if (defaultValue != null) {
                return defaultValue;
            }
        }
        return s.toString();
    }

    /**
     * Without a default, an odd byte count returns the chars decoded before the spare byte.
     */
    public synchronized String readUtf16() throws IOException {
        return readUtf16String(null);
    }

    /**
     * Obtains the fresh array before recycling the old one, and resets both indices, so all
     * previous content is discarded.
     */
    public synchronized void recycle() {
        byte[] oldBuffer = buffer;
        buffer = ByteArrayPool.obtain(DEFAULT_SIZE);
        ByteArrayPool.recycle(oldBuffer);
        writeIndex = 0;
        readIndex = 0;
    }

    /**
     * Allocates a plain array of DEFAULT_SIZE directly instead of using the pool, and does not
     * hand the old array back to it.
     */
    public synchronized void clear() {
        buffer = new byte[DEFAULT_SIZE];
        writeIndex = 0;
        readIndex = 0;
    }

    /**
     * Count-prefixed like readString, but each signed byte goes through
     * MiscUtils.decodeCp1251Char.
     */
    public synchronized String readCharString() throws IOException {
        StringBuffer s = new StringBuffer();
        int len = readIntLE();
        while (--len >= 0) {
            s.append(MiscUtils.decodeCp1251Char(readByte()));
        }
        return s.toString();
    }

    /**
     * Writes what readCharString reads: a little-endian char count, then one byte per char from
     * MiscUtils.encodeCp1251Char; null or empty writes a zero count.
     */
    public synchronized void writeCharString(String s) {
        if (s != null) {
            int len = s.length();
            if (len > 0) {
                ensureCapacity(len + 4);
                writeInt(len);
                byte[] buffer = this.buffer;
                int offset = this.writeIndex;
                for (int i = 0; i < len; i++) {
                    buffer[offset] = MiscUtils.encodeCp1251Char(s.charAt(i));
                    offset++;
                }
                this.writeIndex += len;
                return;
            }
        }
        writeInt(0);
    }

    /**
     * Consumes every remaining byte as pairs with the low byte first, then releases the buffer, so
     * this instance cannot be used afterwards. With an odd remaining count, the final readByte
     * throws IOException after the last full char has been read, and release is not reached.
     */
    public synchronized String readUtf16Remaining() throws IOException {
        StringBuffer s = new StringBuffer();
        while (remaining() > 0) {
            s.append((char) (readUnsignedByte() | (readByte() << 8)));
        }
        release();
        return s.toString();
    }

    /**
     * Encoding 0 selects the UTF-16 reader; any other value selects the code-page reader.
     */
    public final String readStringByEncoding(int encoding) throws IOException {
        return encoding != 0 ? readCharString() : readUtf16();
    }

    /**
     * Needs at least two elements in strings. Builds a count of 2 followed by both strings in
     * writeStringUtf16 form, turns those bytes into a String with Utf8Codec.bytesToString, then
     * writes that String with writeString, which keeps one byte per char.
     */
    public final void writeTwoStrings(String[] strings) throws IOException {
        ByteBuffer2 stringsBuffer = new ByteBuffer2();
        stringsBuffer.writeInt(2);
        for (int i = 0; i < 2; i++) {
            stringsBuffer.writeStringUtf16(strings[i]);
        }
        byte[] data = new byte[stringsBuffer.remaining()];
        stringsBuffer.readBytes(data);
        writeString(Utf8Codec.bytesToString(data));
    }

    /**
     * Writes the low 32 bits first, matching readLong.
     */
    public void writeLong(long data) {
        writeInt((int) data);
        writeInt((int) (data >> 32));
    }

    /**
     * Decodes the unread bytes without consuming them.
     */
    public String decodeString() throws IOException {
        return Utf8Codec.bytesToString(buffer, readIndex, remaining());
    }

    /**
     * Writes the id and the length as 16-bit big-endian values, keeping only their low 16 bits,
     * then b's unread bytes; a null b writes a zero length and no data.
     */
    public void writeIdAndBuffer(int id, ByteBuffer2 b) {
        writeShortBE(id);
        if(b != null) {
            writeShortBE(b.remaining());
            writeBuffer(b);
        }else{
            writeShortBE(0);
        }
    }

    /**
     * DataInputStream.readUTF expects a 2-byte big-endian length before the modified UTF-8 bytes,
     * so the data is read in at offset 2 and len is placed in front. Malformed input makes readUTF
     * throw UTFDataFormatException, an IOException, after the bytes have already been consumed.
     */
    public synchronized String readModifiedUtf8(int len) throws IOException {
        byte[] helperBuffer=new byte[len+2];
        readBytes(helperBuffer, 2, len);
        helperBuffer[0]=(byte)((len>>8)&0xFF);
        helperBuffer[1]=(byte)(len&0xFF);
        ByteArrayInputStream bis=new ByteArrayInputStream(helperBuffer);
        return new DataInputStream(bis).readUTF();
    }

    /**
     * No prefix is read here. The len bytes at readIndex go to the modified UTF-8 decoder when
     * isValidUtf8 accepts them, otherwise to readAsciiString, and an empty result becomes null.
     */
    public final synchronized String readStringChecked(int len) throws IOException {
        String s = isValidUtf8(readIndex, len) ? readModifiedUtf8(len) : readAsciiString(len);
        return (s == null || s.length() <= 0) ? null : s;
    }

    /**
     * Writes two bytes per char, high byte first, with no prefix.
     */
    public synchronized void writeChars(String data) {
        int size=data.length();
        for(int i=0; i < size; i++) {
            writeShortBE(data.charAt(i));
        }
    }

    public synchronized void writeAsciiBytes(String data) {
        int size=data.length();
        for(int i=0; i < size; i++) {
            writeByte(MiscUtils.encodeCp1251Char(data.charAt(i)));
        }
    }

    /**
     * Appends the result of MiscUtils.toModifiedUtf8 minus its first two bytes; null or empty
     * writes nothing.
     */
    public synchronized void writeEncodedString(String data) {
        if(data != null && data.length() > 0) {
            byte[] helperBuffer=MiscUtils.toModifiedUtf8(data);
            writeBytes(helperBuffer, 2, helperBuffer.length-2);
        }
    }

    /**
     * Reads length bytes as big-endian chars; with an odd length the last byte stays unread, so
     * length 5 consumes 4 bytes and returns 2 chars.
     */
    public final synchronized String readUtf16Fixed(int length) throws IOException {
        StringBuffer s = new StringBuffer();
        while (true) {
            length -= 2;
            if (length < 0) {
                return s.toString();
            }
            s.append((char) readShortBE());
        }
    }

    /**
     * Each byte is read unsigned and passed to MiscUtils.decodeCp1251Char; an l of zero or less
     * reads nothing.
     */
    public final synchronized String readAsciiString(int l) throws IOException {
        StringBuffer s = new StringBuffer();
        while (--l >= 0) {
            s.append(MiscUtils.decodeCp1251Char(readUnsignedByte()));
        }
        return s.toString();
    }

    /**
     * The 16-bit little-endian prefix is a byte count; validation starts at readIndex, which now
     * points just past the prefix.
     */
    public final synchronized String readLengthPrefixedString() throws IOException {
        int l = readShortLE();
        String s = isValidUtf8(readIndex, l) ? readModifiedUtf8(l) : readAsciiString(l);
        return (s == null || s.length() <= 0) ? null : s;
    }

    /**
     * Reads a 32-bit little-endian byte count. Bytes accepted by isValidUtf8 are decoded as
     * big-endian UTF-16 with an empty-string default for an odd count; other bytes are decoded one
     * char per byte. Empty results become null.
     */
    public final synchronized String readNullableString() throws IOException {
        int l = readIntLE();
        String s = isValidUtf8(readIndex, l) ? readUtf16StringSized(l, "") : readFixedString(l);
        return (s == null || s.length() <= 0) ? null : s;
    }

    /**
     * Same as readNullableString, except the fallback decodes the bytes through readAsciiString.
     */
    public final synchronized String readNullableAsciiString() throws IOException {
        int l = readIntLE();
        String s = isValidUtf8(readIndex, l) ? readUtf16StringSized(l, "") : readAsciiString(l);
        return (s == null || s.length() <= 0) ? null : s;
    }

    /**
     * The prefix includes a trailing terminator byte: a prefix of 4 decodes 3 bytes and skips the
     * fourth. Both branches skip it, so the read position ends after the terminator even when null
     * is returned.
     */
    public final synchronized String readNulTerminatedString() throws IOException {
        int l = readShortLE() - 1;
        String s = isValidUtf8(readIndex, l) ? readModifiedUtf8(l) : readAsciiString(l);
        if (s == null || s.length() <= 0) {
            skip(1);
            return null;
        }
        skip(1);
        return s;
    }

    /**
     * Decodes the full prefixed length, then drops the last char of the result instead of skipping
     * a byte.
     */
    public final synchronized String readStringWithoutTerminator() throws IOException {
        int l = readShortLE();
        String s = isValidUtf8(readIndex, l) ? readModifiedUtf8(l) : readAsciiString(l);
        return (s == null || s.length() <= 0) ? null : s.substring(0, s.length() - 1);
    }

    // Checks that the given byte range consists of well-formed multi-byte sequences
    private synchronized boolean isValidUtf8(int index, int bytes) {
        if (bytes <= 0) {
            return false;
        }
        int count;
        byte[] data = buffer;
        while (bytes > 0) {
            int b = index + 1;
            int code = data[index];
            bytes--;
            if ((code & 0xE0) == 0xC0) {
                count = 1;
            } else if ((code & 0xF0) == 0xE0) {
                count = 2;
            } else if ((code & 0xF8) == 0xF0) {
                count = 3;
            } else if ((code & 0xFC) == 0xF8) {
                count = 4;
            } else if ((code & 0xFE) == 0xFC) {
                count = 5;
            } else {
                count = 0;
            }
            if (count != 0) {
                while (--count >= 0) {
                    if (bytes <= 0) {
                        return false;
                    }
                    index = b + 1;
                    if ((data[b] & 192) != 128) {
                        return false;
                    }
                    bytes--;
                    b = index;
                }
                // Returns true as soon as a multi-byte sequence ends exactly at the end of the
                // range. Example: C3 A9 sets count to 1, A9 matches 10xxxxxx, and bytes reaches 0.
                if (bytes == 0) {
                    return true;
                }
            } else if ((code & 128) == 128) {
                return false;
            }
            index = b;
        }
        // Reached when the last byte examined is a single-byte value below 0x80, as in 41 42 or C3
        // A9 41.
        return true;
    }

    /**
     * Reads a 16-bit little-endian year, then month, day, hour and minute bytes, and converts them
     * to milliseconds by counting whole days; no seconds field is read and no time zone is
     * applied.
     */
    public final synchronized long readTimestamp() throws IOException {
        int dy = readShortLE();
        int dm = readByte();
        int dd = readByte();
        int th = readByte();
        int tm = readByte();
        // dl is the February length the code uses for this year, and it replaces md[1] in the
        // month loop.
        int dl = (dy % 4 == 0 && dy != 2000) ? 29 : 28;
        int days = dd + 365*(dy-1970) + (dy - 1968)/4 + 28 - dl;
        if (dy >= 2000) {
            days--;
        }
        byte md[] = {
                31,
                28,
                31,
                30,
                31,
                30,
                31,
                31,
                30,
                31,
                30,
                31
        };
        // Adds the lengths of the months before dm, so month 1 adds nothing.
        for (int i = 0; i < dm-1; i++) {
            days += (i==1) ? dl : md[i];
        }

        long secs = ((days*24L + th)*60 + tm)*60;
        return secs*1000L;
    }

    /**
     * Counts bytes from readIndex up to the first zero or the end, without consuming: 61 62 00
     * gives 2, and a buffer with no zero gives remaining().
     */
    public synchronized int measureCString() throws IOException {
        int offset = 0;
        while (offset < remaining() && peekByte(offset) !=  0) {
            offset++;
        }
        return offset;
    }

    /**
     * Steps in 2-byte units until both bytes of a unit are zero, so the result is an even byte
     * count that excludes the terminator; nothing is consumed.
     */
    public synchronized int measureUtf16CString() throws IOException {
        int offset = 0;
        while (offset < remaining() && (peekByte(offset) !=  0 ||
                peekByte(offset + 1) != 0)) {
            offset += 2;
        }
        return offset;
    }

    /**
     * Writes the id as a 16-bit big-endian value. Then, for a null or empty b, it writes two zero
     * bytes; otherwise it writes the byte 4, the low 8 bits of b's size, and b's unread bytes.
     */
    public synchronized void writeIdAndBufferOrEmpty(int id, ByteBuffer2 b) {
        writeShortBE(id);
        if (b == null || b.remaining() <= 0) {
            writeByte(0);
            writeByte(0);
        } else {
            writeByte(4);
            writeByte(b.remaining());
            writeBuffer(b);
        }
    }

    /**
     * Builds the writeEncodedString output, puts its 16-bit big-endian size in front and two zero
     * bytes after it, and wraps the result with writeIdAndBufferOrEmpty under id 2. Null or empty
     * input writes id 2 followed by two zero bytes.
     */
    public synchronized void writeNestedString(String value) {
        if (value != null && value.length() > 0) {
            ByteBuffer2 raw = new ByteBuffer2();
            raw.writeEncodedString(value);
            int rawSize = raw.remaining();
            ByteBuffer2 container = new ByteBuffer2();
            container.writeShortBE(rawSize);
            container.writeBuffer(raw);
            container.writeShortBE(0);
            writeIdAndBufferOrEmpty(2, container);
        } else {
            writeIdAndBufferOrEmpty(2, null);
        }
    }

    public final int getWriteIndex() {
        return writeIndex;
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, which is why the capacity is length
     * * 3; indexing starts at array index 0.
     */
    public synchronized void toHexDump() {
        int length = remaining();
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", buffer[i]));
        }
    }
}
