/*
 * Wraps streams with an XOR keystream from an LcgRandom seeded from a key, so encrypting and
 * decrypting are the same operation. Each wrapper starts with enabled set to false and passes
 * bytes through unchanged. The keystream advances only while enabled, so writer and reader must
 * use the same key and switch enabled at the same byte position for the output to decode.
 */
package ru.pelraro.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Very simple stream cipher
 *
 */
public final class StreamCipher {
	
	private StreamCipher() {
	}

	/**
	 * Folds each key byte into the seed with a left shift and an XOR, so the same key always
	 * yields the same seed and keystream.
	 */
	private static long computeSeed(byte[] buffer) {
		long seed = 1671237923811282339L;
		for (byte b : buffer) {
			seed = (seed << 1) ^ b;
		}
		return seed;
	}

	public static final class EncryptingOutputStream extends FilterOutputStream {
		public boolean enabled = false;
		private LcgRandom generator;
		
		public EncryptingOutputStream(OutputStream out, byte[] cryptKey) {
			super(out);
			this.generator = new LcgRandom(computeSeed(cryptKey));
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			// Works on a copy, so the caller's buffer is never altered.
			byte[] buff = new byte[count];
			if (enabled) {
				generator.nextBytes(buff);
				for (int i = 0; i < count; ++i) {
					buff[i] ^= buffer[offset + i];
				}
			} else {
				System.arraycopy(buffer, offset, buff, 0, count);
			}
			out.write(buff);
		}

		@Override
		public void write(int value) throws IOException {
			write(new byte[] {(byte) value}, 0, 1);
		}
	}
	
	public static final class DecryptingInputStream extends FilterInputStream {
		public boolean enabled = false;		
		private LcgRandom generator;
		
		public DecryptingInputStream(InputStream in, byte[] encryptKey) {
			super(in);
			this.generator = new LcgRandom(computeSeed(encryptKey));
		}

		@Override
		public int read(byte[] array) throws IOException {
			return read(array, 0, array.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// Exactly n keystream bytes are used for each read, so short reads keep the keystream
			// aligned with the stream position.
			int n = in.read(buffer, offset, length);
			if (n == -1) {
				return -1;
			}
			if (enabled) {
				byte[] buff = new byte[n];
				generator.nextBytes(buff);
				for (int i = 0; i < n; ++i) {
					buffer[offset + i] ^= buff[i];
				}
			}
			return n;
		}

		@Override
		public int read() throws IOException {
			byte[] buff = new byte[1];
			if (-1 != read(buff, 0, 1)) {
				return buff[0] & 0xFF;
			} else {
				return -1;
			}
		}
	}
}
