/*
 * Computes MD5 digests in two ways: md5Hex uses the platform MessageDigest, and digestWithLength
 * and its wrappers use the code here. digestWithLength allocates fresh state on every call and
 * feeds the input to updateState. updateState buffers a partial 64-byte block and runs
 * transformBlock on every full one. Padding starting with 0x80 and the 64-bit bit count then
 * finish the last block. No static field is mutable, so calls can run concurrently.
 */
package ru.pelraro.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 implementation
 *
 */
public abstract class Md5 {
	/**
	 * Left-rotate amounts, four per round; each run of four steps in transformBlock cycles through
	 * one round's set.
	 */
	private static final int S11 = 7;
	private static final int S12 = 12;
	private static final int S13 = 17;
	private static final int S14 = 22;
	private static final int S21 = 5;
	private static final int S22 = 9;
	private static final int S23 = 14;
	private static final int S24 = 20;
	private static final int S31 = 4;
	private static final int S32 = 11;
	private static final int S33 = 16;
	private static final int S34 = 23;
	private static final int S41 = 6;
	private static final int S42 = 10;
	private static final int S43 = 15;
	private static final int S44 = 21;

	/**
	 * Hashes only the first length bytes of input, and length must not exceed input.length. count
	 * holds the bit count as low and high ints, buffer holds the pending partial block, and X is
	 * scratch space for transformBlock.
	 */
	public static final byte[] digestWithLength(final byte[] input, final int length) {
		final int[] X = new int[16];
		final int[] state = new int[] { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		final int[] count = new int[2];
		final byte[] buffer = new byte[64];
		updateState(input, length, X, state, count, buffer);
		byte[] D = new byte[16];
		// The bit count is encoded before padding because the padding and length updates advance
		// count too. D is reused: it holds these 8 length bytes until they are fed in below, and
		// only then is it overwritten with the digest.
		final byte[] finalCount = encodeWords(D, count, 8);
		final byte[] padding = new byte[64];
		padding[0] = (byte) 0x80;
		int index = (count[0] >>> 3) & 0x3f;
		// Pads so the data ends 8 bytes short of a block boundary: index 3 gives padLen 53,
		// reaching 56; index 60 gives padLen 60, reaching 120, and the 8 length bytes then
		// complete the block.
		int padLen = (index < 56) ? (56 - index) : (120 - index);
		updateState(padding, padLen, X, state, count, buffer);
		updateState(finalCount, 8, X, state, count, buffer);
		return encodeWords(D, state, 16);
	}
	public static final String hexDigestWithLength(final byte[] input, final int length) {
		return MiscUtils.toHexString(digestWithLength(input, length));
	}	
	/**
	 * One first-round step: bits of n2 where n1 is set, else bits of n3, plus n5 (already a plus
	 * message word plus step constant), rotated left by n4 and added to n1.
	 */
	private static final int roundF(int n1, int n2, int n3, int n4, int n5) {
		final int small = ((n1 & n2) | (~n1 & n3)) + n5;
		// small >>> 32 - n4 shifts by 32 - n4 because subtraction binds tighter than shift, which
		// completes the rotate.
		return (small << n4 | small >>> 32 - n4) + n1;
	}

	/**
	 * Same shape as roundF, but n3 selects between n and n2; roundH uses the XOR of all three, and
	 * roundI uses n2 XOR (n OR NOT n3).
	 */
	private static final int roundG(int n, int n2, int n3, int n4, int n5) {
		final int n6 = ((n & n3) | (n2 & ~n3)) + n5;
		return (n6 << n4 | n6 >>> 32 - n4) + n;
	}

	private static final int roundH(int n, int n2, int n3, int n4, int n5) {
		final int n6 = (n ^ n2 ^ n3) + n5;
		return (n6 << n4 | n6 >>> 32 - n4) + n;
	}

	private static final int roundI(int n, int n2, int n3, int n4, int n5) {
		final int n6 = (n2 ^ (n | ~n3)) + n5;
		return (n6 << n4 | n6 >>> 32 - n4) + n;
	}

	/**
	 * index is the number of bytes already buffered, modulo 64. Example: with 10 buffered and 100
	 * new, partLen is 54; those 54 bytes complete and transform the block, no further full block
	 * fits, and the last 46 are buffered at index 0.
	 */
	private static final void updateState(byte[] bufInput, int inputLen, int[] X, int[] state, int[] count, byte[] buffer) {
		int offset = 0;
		final byte[] array = new byte[64];
		int index = count[0] >>> 3 & 0x3F;
		// count[0] gains the new bits; if it wraps as an unsigned value, it ends up below the
		// amount added, and that signals a carry into count[1].
		if ((count[0] += inputLen << 3) < inputLen << 3) {
			final int[] array2 = count;
			final int n = 1;
			++array2[n];
		}
		final int[] array3 = count;
		final int n2 = 1;
		// Adds the top 3 bits of inputLen that the << 3 above shifted out.
		array3[n2] += inputLen >>> 29;
		final int partLen = 64 - index;
		if (inputLen >= partLen) {
			System.arraycopy(bufInput, 0, buffer, index, partLen);
			transformBlock(buffer, X, state);
			offset = partLen;
			while (offset + 63 < inputLen) {
				System.arraycopy(bufInput, offset, array, 0, 64);
				transformBlock(array, X, state);
				offset += 64;
			}
			index = 0;
		}
		// Stores the tail. When inputLen is below partLen, nothing was transformed and all the
		// input is appended at index.
		System.arraycopy(bufInput, offset, buffer, index, inputLen - offset);
	}

	/**
	 * Loads 16 little-endian words into X, then runs 64 steps, 16 per round function. n4, n, n2
	 * and n3 hold a, b, c and d, and each step rewrites one of them.
	 */
	private static final void transformBlock(final byte[] input, final int[] X, final int[] state) {
		int i = 0;
		int j = 0;
		do {
			// The top byte needs no mask because << 24 pushes its sign-extension bits out.
			X[i] = ((input[j++] & 0xFF) | ((input[j++] & 0xFF) << 8) | ((input[j++] & 0xFF) << 16) | (input[j++] << 24));
		} while (++i < 16);
		int n = state[1];
		int n2 = state[2];
		int n3 = state[3];
		int n4 = state[0];
		n4 = roundF(n, n2, n3, S11, n4 + X[0] + -680876936);
		n3 = roundF(n4, n, n2, S12, n3 + X[1] + -389564586);
		n2 = roundF(n3, n4, n, S13, n2 + X[2] + 606105819);
		n = roundF(n2, n3, n4, S14, n + X[3] + -1044525330);
		n4 = roundF(n, n2, n3, S11, n4 + X[4] + -176418897);
		n3 = roundF(n4, n, n2, S12, n3 + X[5] + 1200080426);
		n2 = roundF(n3, n4, n, S13, n2 + X[6] + -1473231341);
		n = roundF(n2, n3, n4, S14, n + X[7] + -45705983);
		n4 = roundF(n, n2, n3, S11, n4 + X[8] + 1770035416);
		n3 = roundF(n4, n, n2, S12, n3 + X[9] + -1958414417);
		n2 = roundF(n3, n4, n, S13, n2 + X[10] + -42063);
		n = roundF(n2, n3, n4, S14, n + X[11] + -1990404162);
		n4 = roundF(n, n2, n3, S11, n4 + X[12] + 1804603682);
		n3 = roundF(n4, n, n2, S12, n3 + X[13] + -40341101);
		n2 = roundF(n3, n4, n, S13, n2 + X[14] + -1502002290);
		n = roundF(n2, n3, n4, S14, n + X[15] + 1236535329);
		n4 = roundG(n, n2, n3, S21, n4 + X[1] + -165796510);
		n3 = roundG(n4, n, n2, S22, n3 + X[6] + -1069501632);
		n2 = roundG(n3, n4, n, S23, n2 + X[11] + 643717713);
		n = roundG(n2, n3, n4, S24, n + X[0] + -373897302);
		n4 = roundG(n, n2, n3, S21, n4 + X[5] + -701558691);
		n3 = roundG(n4, n, n2, S22, n3 + X[10] + 38016083);
		n2 = roundG(n3, n4, n, S23, n2 + X[15] + -660478335);
		n = roundG(n2, n3, n4, S24, n + X[4] + -405537848);
		n4 = roundG(n, n2, n3, S21, n4 + X[9] + 568446438);
		n3 = roundG(n4, n, n2, S22, n3 + X[14] + -1019803690);
		n2 = roundG(n3, n4, n, S23, n2 + X[3] + -187363961);
		n = roundG(n2, n3, n4, S24, n + X[8] + 1163531501);
		n4 = roundG(n, n2, n3, S21, n4 + X[13] + -1444681467);
		n3 = roundG(n4, n, n2, S22, n3 + X[2] + -51403784);
		n2 = roundG(n3, n4, n, S23, n2 + X[7] + 1735328473);
		n = roundG(n2, n3, n4, S24, n + X[12] + -1926607734);
		n4 = roundH(n, n2, n3, S31, n4 + X[5] + -378558);
		n3 = roundH(n4, n, n2, S32, n3 + X[8] + -2022574463);
		n2 = roundH(n3, n4, n, S33, n2 + X[11] + 1839030562);
		n = roundH(n2, n3, n4, S34, n + X[14] + -35309556);
		n4 = roundH(n, n2, n3, S31, n4 + X[1] + -1530992060);
		n3 = roundH(n4, n, n2, S32, n3 + X[4] + 1272893353);
		n2 = roundH(n3, n4, n, S33, n2 + X[7] + -155497632);
		n = roundH(n2, n3, n4, S34, n + X[10] + -1094730640);
		n4 = roundH(n, n2, n3, S31, n4 + X[13] + 681279174);
		n3 = roundH(n4, n, n2, S32, n3 + X[0] + -358537222);
		n2 = roundH(n3, n4, n, S33, n2 + X[3] + -722521979);
		n = roundH(n2, n3, n4, S34, n + X[6] + 76029189);
		n4 = roundH(n, n2, n3, S31, n4 + X[9] + -640364487);
		n3 = roundH(n4, n, n2, S32, n3 + X[12] + -421815835);
		n2 = roundH(n3, n4, n, S33, n2 + X[15] + 530742520);
		n = roundH(n2, n3, n4, S34, n + X[2] + -995338651);
		n4 = roundI(n, n2, n3, S41, n4 + X[0] + -198630844);
		n3 = roundI(n4, n, n2, S42, n3 + X[7] + 1126891415);
		n2 = roundI(n3, n4, n, S43, n2 + X[14] + -1416354905);
		n = roundI(n2, n3, n4, S44, n + X[5] + -57434055);
		n4 = roundI(n, n2, n3, S41, n4 + X[12] + 1700485571);
		n3 = roundI(n4, n, n2, S42, n3 + X[3] + -1894986606);
		n2 = roundI(n3, n4, n, S43, n2 + X[10] + -1051523);
		n = roundI(n2, n3, n4, S44, n + X[1] + -2054922799);
		n4 = roundI(n, n2, n3, S41, n4 + X[8] + 1873313359);
		n3 = roundI(n4, n, n2, S42, n3 + X[15] + -30611744);
		n2 = roundI(n3, n4, n, S43, n2 + X[6] + -1560198380);
		n = roundI(n2, n3, n4, S44, n + X[13] + 1309151649);
		n4 = roundI(n, n2, n3, S41, n4 + X[4] + -145523070);
		n3 = roundI(n4, n, n2, S42, n3 + X[11] + -1120210379);
		n2 = roundI(n3, n4, n, S43, n2 + X[2] + 718787259);
		n = roundI(n2, n3, n4, S44, n + X[9] + -343485551);
		// Adds this block's result to the running state in the order a, b, c, d.
		final int[] array = state;
		final int n5 = 0;
		array[n5] += n4;
		final int[] array2 = state;
		final int n6 = 1;
		array2[n6] += n;
		final int[] array3 = state;
		final int n7 = 2;
		array3[n7] += n2;
		final int[] array4 = state;
		final int n8 = 3;
		array4[n8] += n3;
	}

	/**
	 * Writes len bytes from len / 4 words, low byte first, so 0x11223344 becomes 44 33 22 11; len
	 * must be a multiple of 4 and must fit in buffer.
	 */
	private static final byte[] encodeWords(byte[] buffer, int[] input, int len) {
		int i = 0;
		int j = 0;
		while (i < len) {
			buffer[i++] = (byte) (input[j] & 0xFF);
			buffer[i++] = (byte) (input[j] >>> 8 & 0xFF);
			buffer[i++] = (byte) (input[j] >>> 16 & 0xFF);
			buffer[i++] = (byte) (input[j] >>> 24 & 0xFF);
			++j;
		}
		return buffer;
	}

	/**
	 * src is encoded in the platform default charset; the checked exception comes from
	 * MessageDigest.getInstance when no MD5 provider is available.
	 */
	public static final String md5Hex(String src) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(src.getBytes());
		byte[] md5Bytes = md.digest();

		StringBuffer hexMD5 = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			String hexString = Integer.toHexString(0xFF & md5Bytes[i]);
			// Pads single-digit bytes, so 0x0a gives "0a" and the result is always 32 characters.
			if (hexString.length() == 1) {
				hexString = new StringBuffer().append('0').append(hexString).toString();
			}
			hexMD5.append(hexString);
		}
		return hexMD5.toString();
	}
	
	public static final String digest(byte[] buffer) {
		return MiscUtils.toHexString(digestWithLength(buffer, buffer.length));
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns the raw 16 bytes.
	 */
	public static final byte[] digestString(String input) {
		byte[] buffer = input.getBytes();
		return digestWithLength(buffer, buffer.length);
	}
}
