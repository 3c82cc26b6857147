package ru.pelraro.adman.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A self-contained MD5 that keeps its state in local arrays, so each call is independent and needs
 * no shared instance.
 */
public abstract class Md5Digest {

	private static final int SHIFT_R1_A = 7;
	private static final int SHIFT_R1_B = 12;
	private static final int SHIFT_R1_C = 17;
	private static final int SHIFT_R1_D = 22;

	private static final int SHIFT_R2_A = 5;
	private static final int SHIFT_R2_B = 9;
	private static final int SHIFT_R2_C = 14;
	private static final int SHIFT_R2_D = 20;

	private static final int SHIFT_R3_A = 4;
	private static final int SHIFT_R3_B = 11;
	private static final int SHIFT_R3_C = 16;
	private static final int SHIFT_R3_D = 23;

	private static final int SHIFT_R4_A = 6;
	private static final int SHIFT_R4_B = 10;
	private static final int SHIFT_R4_C = 15;
	private static final int SHIFT_R4_D = 21;

	// An array of hex digits. Used for building checksum string.
	static final byte[] HEX_DIGITS = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63,
			0x64, 0x65, 0x66 };

	/**
	 * Calculates the MD5 digest of the given input data. The specified number
	 * of bytes from the beginning of the buffer are digested.
	 * 
	 * @param input
	 *            Buffer of data to be digested.
	 * @param inputSize
	 *            Number of bytes to be consumed from the input buffer.
	 * @return The 16-byte digest of the input data.
	 */
	public static final byte[] md5(byte[] input, int inputSize) {

		// Number of bits that have been input so far. The lower order
		// bits are stored in the first array element. This value is only
		// necessary for properly padding the input data.
		final int[] inputCount = new int[2];

		// Digest state
		final int[] digest = new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };

		// Buffer of partial input chunks (so we always operate on full 512-bit
		// blocks)
		final byte[] inputBuffer = new byte[64];

		// Scratch buffer we use for computations on input to produce checksum
		final int[] x = new int[16];

		// Process full 512-bit blocks of input
		updateState(input, inputSize, x, digest, inputCount, inputBuffer);

		// Padding - add extra 512-bit blocks as needed to the input stream
		// until the
		// length is 448 bits modulo 512.
		final byte[] finalBuffer = encodeWords(new byte[16], inputCount, 8);
		// Padding is a single 0x80 byte followed by zero bytes.
		final byte[] padBuffer = new byte[64];
		padBuffer[0] = (byte) 0x80;
		// This is the number of bytes already waiting in the partial buffer (bit count / 8, mod
		// 64).
		int index = (inputCount[0] >>> 3) & 0x3f;
		// This pads to 56 bytes mod 64, so the 8 length bytes then complete a block. For example,
		// with index 10 it adds 46 bytes to reach 56. With index 60 it adds 60 bytes, and 120 mod
		// 64 = 56.
		updateState(padBuffer, ((index < 56) ? (56 - index) : (120 - index)), x, digest, inputCount, inputBuffer);

		// Final block - add last 64 bits, then transform
		updateState(finalBuffer, 8, x, digest, inputCount, inputBuffer);

		// Produce output
		final byte[] output = encodeWords(finalBuffer, digest, 16);
		return output;
	}

	/**
	 * Calculates the MD5 digest of the given input data. The specified number
	 * of bytes from the beginning of the buffer are digested.
	 * 
	 * @param input
	 *            Buffer of data to be digested.
	 * @param inputSize
	 *            Number of bytes to be consumed from the input buffer.
	 * @return The 16-byte digest of the input data, hex encoded
	 */
	public static final String md5Hex(byte[] input, int inputSize) {

		return toHex(md5(input, inputSize));
	}

	/**
	 * Calculates the MD5 digest of the given input data.
	 * 
	 * @param input
	 *            Buffer of data to be digested.
	 * @return The 16-byte digest of the input data, hex encoded.
	 */
	public static final String md5Hex(byte[] input) {
		return toHex(md5(input, input.length));
	}

	static public String toHex(byte[] data) {

		// Build a hex-encoded string
		byte[] checksum = new byte[data.length * 2];

		int index = 0;
		int c;
		for (byte b : data) {
			// The mask removes sign extension, so negative bytes index 0..255 instead of a
			// negative value.
			c = b & 0xFF;
			checksum[index++] = HEX_DIGITS[c >>> 4];
			checksum[index++] = HEX_DIGITS[c & 0x0F];
		}

		String res = null;

		try {
			res = new String(checksum, "ASCII");
		} catch (UnsupportedEncodingException use) {
			// Not possible at runtime. ASCII is guaranteed to exist as per
			// Sun's Java specs.
		}
		return res;
	}

	// Basic MD5 functions
	private static final int ff(int a, int b, int c, int s, int xk) {
		// Java int addition wraps mod 2^32, as MD5 requires. The shift pair is a 32-bit left
		// rotation by s.
		int t = ((a & b) | (~a & c)) + xk;
		t = t << s | t >>> (32 - s);
		return t + a;
	}

	private static final int gg(int a, int b, int c, int s, int xk) {
		int t = ((a & c) | (b & ~c)) + xk;
		t = t << s | t >>> (32 - s);
		return t + a;
	}

	private static final int hh(int a, int b, int c, int s, int xk) {
		int t = (a ^ b ^ c) + xk;
		t = t << s | t >>> (32 - s);
		return t + a;
	}

	private static final int ii(int a, int b, int c, int s, int xk) {
		int t = (b ^ (a | ~c)) + xk;
		t = t << s | t >>> (32 - s);
		return t + a;
	}

	/**
	 * Update the buffer used for computing the MD5 digest.
	 * 
	 * @param inputBytes
	 *            the input bytes to be digested
	 * @param inputSize
	 *            the number of bytes from the beginning of the input buffer to
	 *            be digested
	 * @param x
	 *            temporary buffer used for intermediate operations
	 * @param digest
	 *            the digest state vector
	 * @param inputCount
	 *            the number of input bits consumed so far
	 * @param inputBuffer
	 *            the buffer of partial input
	 */
	private static final void updateState(final byte[] inputBytes, final int inputSize, final int[] x,
			final int[] digest, final int[] inputCount, final byte[] inputBuffer) {

		// The offset into inputBuffer is taken from the bit count before this input is added.
		int bufferIndex = inputCount[0] >>> 3 & 0x3f;
		int bytesLeft;
		int pos;

		// The bit count is a 64-bit value split over two ints, low word first. If the low word
		// wraps (the new value is smaller than what was added), a carry goes into the high word.
		inputCount[0] += inputSize << 3;
		if (inputCount[0] < inputSize << 3) {
			inputCount[1]++;
		}
		// These are the bits of inputSize * 8 that overflow 32 bits, i.e. inputSize >>> 29.
		inputCount[1] += inputSize >>> 29;

		bytesLeft = 64 - bufferIndex;

		// This first fills and transforms the partial buffer, then transforms every remaining full
		// 64-byte block straight from the input.
		if (inputSize >= bytesLeft) {
			System.arraycopy(inputBytes, 0, inputBuffer, bufferIndex, bytesLeft);

			transformBlock(inputBuffer, x, digest);

			// The loop condition pos + 63 < inputSize admits only complete 64-byte blocks. Any
			// tail shorter than 64 bytes stays for the next call.
			for (pos = bytesLeft; pos + 63 < inputSize; pos += 64) {
				final byte[] tmpBuffer = new byte[64];
				System.arraycopy(inputBytes, pos, tmpBuffer, 0, 64);
				transformBlock(tmpBuffer, x, digest);
			}

			bufferIndex = 0;
		} else {
			pos = 0;
		}

		// The remaining tail is kept in inputBuffer. With pos = 0 and a short input, this only
		// appends to the buffer.
		System.arraycopy(inputBytes, pos, inputBuffer, bufferIndex, inputSize - pos);
	}

	/**
	 * Transform the given block in order to compute the digest.
	 * 
	 * @param block
	 *            the block to transform
	 * @param x
	 *            buffer used for intermediate operations
	 * @param digest
	 *            the digest state vector
	 */
	final private static void transformBlock(byte[] block, final int[] x, final int[] digest) {

		// This reads 64 bytes as sixteen little-endian 32-bit words. The block must therefore hold
		// at least 64 bytes.
		for (int i = 0, j = -1; i < 16;) {
			x[i++] = (block[++j] & 0x00FF) | (block[++j] & 0x00FF) << 8 | (block[++j] & 0x00FF) << 16
					| (block[++j] & 0x00FF) << 24;
		}

		int a = digest[0];
		int b = digest[1];
		int c = digest[2];
		int d = digest[3];

		// Round 1
		a = ff(b, c, d, SHIFT_R1_A, x[0] + a - 680876936);
		d = ff(a, b, c, SHIFT_R1_B, x[1] + d - 389564586);
		c = ff(d, a, b, SHIFT_R1_C, x[2] + c + 606105819);
		b = ff(c, d, a, SHIFT_R1_D, x[3] + b - 1044525330);
		a = ff(b, c, d, SHIFT_R1_A, x[4] + a - 176418897);
		d = ff(a, b, c, SHIFT_R1_B, x[5] + d + 1200080426);
		c = ff(d, a, b, SHIFT_R1_C, x[6] + c - 1473231341);
		b = ff(c, d, a, SHIFT_R1_D, x[7] + b - 45705983);
		a = ff(b, c, d, SHIFT_R1_A, x[8] + a + 1770035416);
		d = ff(a, b, c, SHIFT_R1_B, x[9] + d - 1958414417);
		c = ff(d, a, b, SHIFT_R1_C, x[10] + c - 42063);
		b = ff(c, d, a, SHIFT_R1_D, x[11] + b - 1990404162);
		a = ff(b, c, d, SHIFT_R1_A, x[12] + a + 1804603682);
		d = ff(a, b, c, SHIFT_R1_B, x[13] + d - 40341101);
		c = ff(d, a, b, SHIFT_R1_C, x[14] + c - 1502002290);
		b = ff(c, d, a, SHIFT_R1_D, x[15] + b + 1236535329);

		// Round 2
		a = gg(b, c, d, SHIFT_R2_A, x[1] + a - 165796510);
		d = gg(a, b, c, SHIFT_R2_B, x[6] + d - 1069501632);
		c = gg(d, a, b, SHIFT_R2_C, x[11] + c + 643717713);
		b = gg(c, d, a, SHIFT_R2_D, x[0] + b - 373897302);
		a = gg(b, c, d, SHIFT_R2_A, x[5] + a - 701558691);
		d = gg(a, b, c, SHIFT_R2_B, x[10] + d + 38016083);
		c = gg(d, a, b, SHIFT_R2_C, x[15] + c - 660478335);
		b = gg(c, d, a, SHIFT_R2_D, x[4] + b - 405537848);
		a = gg(b, c, d, SHIFT_R2_A, x[9] + a + 568446438);
		d = gg(a, b, c, SHIFT_R2_B, x[14] + d - 1019803690);
		c = gg(d, a, b, SHIFT_R2_C, x[3] + c - 187363961);
		b = gg(c, d, a, SHIFT_R2_D, x[8] + b + 1163531501);
		a = gg(b, c, d, SHIFT_R2_A, x[13] + a - 1444681467);
		d = gg(a, b, c, SHIFT_R2_B, x[2] + d - 51403784);
		c = gg(d, a, b, SHIFT_R2_C, x[7] + c + 1735328473);
		b = gg(c, d, a, SHIFT_R2_D, x[12] + b - 1926607734);

		// Round 3
		a = hh(b, c, d, SHIFT_R3_A, x[5] + a - 378558);
		d = hh(a, b, c, SHIFT_R3_B, x[8] + d - 2022574463);
		c = hh(d, a, b, SHIFT_R3_C, x[11] + c + 1839030562);
		b = hh(c, d, a, SHIFT_R3_D, x[14] + b - 35309556);
		a = hh(b, c, d, SHIFT_R3_A, x[1] + a - 1530992060);
		d = hh(a, b, c, SHIFT_R3_B, x[4] + d + 1272893353);
		c = hh(d, a, b, SHIFT_R3_C, x[7] + c - 155497632);
		b = hh(c, d, a, SHIFT_R3_D, x[10] + b - 1094730640);
		a = hh(b, c, d, SHIFT_R3_A, x[13] + a + 681279174);
		d = hh(a, b, c, SHIFT_R3_B, x[0] + d - 358537222);
		c = hh(d, a, b, SHIFT_R3_C, x[3] + c - 722521979);
		b = hh(c, d, a, SHIFT_R3_D, x[6] + b + 76029189);
		a = hh(b, c, d, SHIFT_R3_A, x[9] + a - 640364487);
		d = hh(a, b, c, SHIFT_R3_B, x[12] + d - 421815835);
		c = hh(d, a, b, SHIFT_R3_C, x[15] + c + 530742520);
		b = hh(c, d, a, SHIFT_R3_D, x[2] + b - 995338651);

		// Round 4
		a = ii(b, c, d, SHIFT_R4_A, x[0] + a - 198630844);
		d = ii(a, b, c, SHIFT_R4_B, x[7] + d + 1126891415);
		c = ii(d, a, b, SHIFT_R4_C, x[14] + c - 1416354905);
		b = ii(c, d, a, SHIFT_R4_D, x[5] + b - 57434055);
		a = ii(b, c, d, SHIFT_R4_A, x[12] + a + 1700485571);
		d = ii(a, b, c, SHIFT_R4_B, x[3] + d - 1894986606);
		c = ii(d, a, b, SHIFT_R4_C, x[10] + c - 1051523);
		b = ii(c, d, a, SHIFT_R4_D, x[1] + b - 2054922799);
		a = ii(b, c, d, SHIFT_R4_A, x[8] + a + 1873313359);
		d = ii(a, b, c, SHIFT_R4_B, x[15] + d - 30611744);
		c = ii(d, a, b, SHIFT_R4_C, x[6] + c - 1560198380);
		b = ii(c, d, a, SHIFT_R4_D, x[13] + b + 1309151649);
		a = ii(b, c, d, SHIFT_R4_A, x[4] + a - 145523070);
		d = ii(a, b, c, SHIFT_R4_B, x[11] + d - 1120210379);
		c = ii(d, a, b, SHIFT_R4_C, x[2] + c + 718787259);
		b = ii(c, d, a, SHIFT_R4_D, x[9] + b - 343485551);

		// Each block's result is added to the previous state rather than replacing it.
		digest[0] += a;
		digest[1] += b;
		digest[2] += c;
		digest[3] += d;
	}

	/**
	 * Encode each integer in words to bytes, little-endian. Count bytes will
	 * be produced.
	 * 
	 * @param output
	 *            the buffer in which to store the calculated bytes
	 * @param input
	 *            the input from which to compute the bytes
	 * @param count
	 *            the number of bytes to produce
	 */
	private static final byte[] encodeWords(byte[] output, int[] input, int count) {

		// count must be a multiple of 4. Each pass writes 4 bytes, and j advances three times in
		// the body plus once in the header, keeping it aligned with word i.
		for (int i = 0, j = 0; j < count; i++, j++) {
			output[j++] = (byte) input[i];
			output[j++] = (byte) (input[i] >>> 8);
			output[j++] = (byte) (input[i] >>> 16);
			output[j] = (byte) (input[i] >>> 24);
		}
		return output;
	}

	/**
	 * Calculates the MD5 digest of the bytes of the specified string.
	 * 
	 * @param input
	 *            the input string to compute the digest for
	 * @return the MD5 digest
	 */
	public static final byte[] md5(String input) {
		byte[] data = input.getBytes();
		return md5(data, data.length);
	}

	/**
	 * Calculates the hex encoded MD5 digest of the bytes of the specified
	 * string, using {@link MessageDigest}.
	 * 
	 * @param password
	 *            the input string to compute the digest for
	 * @return hex encoded digest of the input
	 * @throws NoSuchAlgorithmException
	 */
	public static final String md5Hex(String password) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(password.getBytes());

		byte[] messageDigest = md.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) {
			String tmp = Integer.toHexString(0xFF & messageDigest[i]);
			// toHexString drops leading zeros, so one-digit values are padded. For example, 0x0a
			// gives "a", which becomes "0a", so the result is always 32 characters.
			if (tmp.length() == 1) {
				tmp = '0' + tmp;
			}
			hexString.append(tmp);
		}
		return hexString.toString();
	}
}
