/*
 * Computes MD5 in two ways. md5Bytes hashes a string's default-charset bytes through the
 * hand-written computeMd5. md5Hex hashes them with MessageDigest and returns lowercase hex.
 * computeMd5 creates the state arrays and passes them to updateDigest, which buffers input into
 * 64-byte blocks and hands each full block to transformBlock. transformBlock applies the four
 * round helpers and adds the result into the four-word state.
 */
package ru.pelraro.deviceinfo.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5 digest: a hand-written implementation (computeMd5) and a MessageDigest-based hex helper (md5Hex).
public abstract class Md5 {
	private static final int			SHIFT_7		= 7;

	private static final int			SHIFT_12	= 12;

	private static final int			SHIFT_17	= 17;

	private static final int			SHIFT_22	= 22;

	private static final int			SHIFT_5		= 5;

	private static final int			SHIFT_9		= 9;

	private static final int			SHIFT_14	= 14;

	private static final int			SHIFT_20	= 20;

	private static final int			SHIFT_4		= 4;

	private static final int			SHIFT_11	= 11;

	private static final int			SHIFT_16	= 16;

	private static final int			SHIFT_23	= 23;

	private static final int			SHIFT_6		= 6;

	private static final int			SHIFT_10	= 10;

	private static final int			SHIFT_15	= 15;

	private static final int			SHIFT_21	= 21;

	public Md5() {
	}

	/**
	 * Hashes the first i bytes of abyte0. ai is the block scratch, ai1 the state, ai2 the bit
	 * count (low word, high word) and abyte1 the partial-block buffer. Every updateDigest call
	 * shares these, so the calls must feed the input, then the padding, then the length.
	 */
	public static final byte[] computeMd5(byte abyte0[], int i) {
		int ai[] = new int[16];
		int ai1[] = new int[4];
		ai1[0] = 0x67452301;
		ai1[1] = 0xefcdab89;
		ai1[2] = 0x98badcfe;
		ai1[3] = 0x10325476;
		int ai2[] = new int[2];
		byte abyte1[] = new byte[64];
		updateDigest(abyte0, i, ai, ai1, ai2, abyte1);
		// The length is captured before padding, as 8 little-endian bytes of the bit count,
		// because the padding call also advances ai2.
		byte abyte2[] = new byte[8];
		wordsToBytes(abyte2, ai2, 8);
		byte abyte3[] = new byte[64];
		abyte3[0] = -128;
		// Padding is one 0x80 byte and then zeros up to 56 mod 64. Example: 3 input bytes give j 3
		// and k 53, and the 8 length bytes end the block at 64. With 60 input bytes, k is 60, and
		// 60 + 60 + 8 fills two blocks.
		int j = ai2[0] >>> 3 & 63;
		int k;
		if (j < 56)
			k = 56 - j;
		else
			k = 120 - j;
		updateDigest(abyte3, k, ai, ai1, ai2, abyte1);
		// With the length the buffer reaches exactly 64 bytes, so the last transform runs and ai1
		// holds the digest.
		updateDigest(abyte2, 8, ai, ai1, ai2, abyte1);
		byte abyte4[] = new byte[16];
		wordsToBytes(abyte4, ai1, 16);
		return abyte4;
	}

	/**
	 * Each round helper returns b plus the left rotation by l of (i1 + f(b, c, d)). The caller has
	 * already summed a, the message word and the constant into i1, and only the mixing function
	 * differs among the four helpers.
	 */
	private static final int roundF(int i, int j, int k, int l, int i1) {
		i1 += i & j | ~i & k;
		// i1 >>> 32 - l parses as i1 >>> (32 - l), which completes a 32-bit rotate.
		i1 = i1 << l | i1 >>> 32 - l;
		return i1 + i;
	}

	private static final int roundG(int i, int j, int k, int l, int i1) {
		i1 += i & k | j & ~k;
		i1 = i1 << l | i1 >>> 32 - l;
		return i1 + i;
	}

	private static final int roundH(int i, int j, int k, int l, int i1) {
		i1 += i ^ j ^ k;
		i1 = i1 << l | i1 >>> 32 - l;
		return i1 + i;
	}

	private static final int roundI(int i, int j, int k, int l, int i1) {
		i1 += j ^ (i | ~k);
		i1 = i1 << l | i1 >>> 32 - l;
		return i1 + i;
	}

	private static final void updateDigest(byte abyte0[], int i, int ai[],
			int ai1[], int ai2[], byte abyte1[]) {
		byte abyte2[] = new byte[64];
		int k = 0;
		// j is the number of bytes the buffer already holds (bit count / 8 mod 64), read before
		// the count is advanced.
		int j = ai2[0] >>> 3 & 63;
		// The byte count is added as bits to the low word. When the new low value is below the
		// bits added, one is carried to the high word, and i >>> 29 adds the bits lost by the <<
		// 3.
		ai2[0] += i << 3;
		if (ai2[0] < i << 3)
			ai2[1] += 1;
		ai2[1] += i >>> 29;
		int i1 = 64 - j;
		int j1;
		int k1;
		// Example: the buffer holds 10 bytes and i is 200. 54 bytes complete the buffer, the loop
		// transforms the input blocks at 54 and 118 in place, and the 18 bytes from 182 go to the
		// start of the buffer (10 + 200 = 3 × 64 + 18).
		if (i >= i1) {
			System.arraycopy(abyte0, 0, abyte1, j, i1);
			transformBlock(abyte1, ai, ai1);
			j1 = 63;
			// j1 + k1 < i holds while a full 64 bytes remain from k1.
			for (k1 = i1; j1 + k1 < i; k1 += 64) {
				k = k1;
				System.arraycopy(abyte0, k, abyte2, 0, 64);
				transformBlock(abyte2, ai, ai1);
			}

			k = k1;
			j = 0;
		}
		// If the buffer was not filled, k is 0 and j is the old fill, so the whole input is
		// appended.
		System.arraycopy(abyte0, k, abyte1, j, i - k);
	}

	private static final void transformBlock(byte abyte0[], int ai[], int ai1[]) {
		int i = -1;
		int j;
		// Words are read little-endian. The top byte needs no mask, because its sign-extended bits
		// shift out past bit 31.
		for (j = 0; j < 16; j++) {
			i++;
			int k = abyte0[i] & 0xff;
			i++;
			int l = (abyte0[i] & 0xff) << 8;
			i++;
			int j1 = (abyte0[i] & 0xff) << 16;
			i++;
			j1 |= abyte0[i] << 24;
			ai[j] = k | l | j1;
		}

		int k1 = ai1[0];
		j = ai1[1];
		int i1 = ai1[2];
		int j2 = ai1[3];
		k1 = roundF(j, i1, j2, 7, k1 + ai[0] - 680876936);
		j2 = roundF(k1, j, i1, 12, j2 + ai[1] - 389564586);
		i1 = roundF(j2, k1, j, 17, i1 + ai[2] + 606105819);
		j = roundF(i1, j2, k1, 22, j + ai[3] - 1044525330);
		k1 = roundF(j, i1, j2, 7, k1 + ai[4] - 176418897);
		j2 = roundF(k1, j, i1, 12, j2 + ai[5] + 1200080426);
		i1 = roundF(j2, k1, j, 17, i1 + ai[6] - 1473231341);
		j = roundF(i1, j2, k1, 22, j + ai[7] - 45705983);
		k1 = roundF(j, i1, j2, 7, k1 + ai[8] + 1770035416);
		j2 = roundF(k1, j, i1, 12, j2 + ai[9] - 1958414417);
		i1 = roundF(j2, k1, j, 17, i1 + ai[10] - 42063);
		j = roundF(i1, j2, k1, 22, j + ai[11] - 1990404162);
		k1 = roundF(j, i1, j2, 7, k1 + ai[12] + 1804603682);
		j2 = roundF(k1, j, i1, 12, j2 + ai[13] - 40341101);
		i1 = roundF(j2, k1, j, 17, i1 + ai[14] - 1502002290);
		j = roundF(i1, j2, k1, 22, j + ai[15] + 1236535329);
		k1 = roundG(j, i1, j2, 5, k1 + ai[1] - 165796510);
		j2 = roundG(k1, j, i1, 9, j2 + ai[6] - 1069501632);
		i1 = roundG(j2, k1, j, 14, i1 + ai[11] + 643717713);
		j = roundG(i1, j2, k1, 20, j + ai[0] - 373897302);
		k1 = roundG(j, i1, j2, 5, k1 + ai[5] - 701558691);
		j2 = roundG(k1, j, i1, 9, j2 + ai[10] + 38016083);
		i1 = roundG(j2, k1, j, 14, i1 + ai[15] - 660478335);
		j = roundG(i1, j2, k1, 20, j + ai[4] - 405537848);
		k1 = roundG(j, i1, j2, 5, k1 + ai[9] + 568446438);
		j2 = roundG(k1, j, i1, 9, j2 + ai[14] - 1019803690);
		i1 = roundG(j2, k1, j, 14, i1 + ai[3] - 187363961);
		j = roundG(i1, j2, k1, 20, j + ai[8] + 1163531501);
		k1 = roundG(j, i1, j2, 5, k1 + ai[13] - 1444681467);
		j2 = roundG(k1, j, i1, 9, j2 + ai[2] - 51403784);
		i1 = roundG(j2, k1, j, 14, i1 + ai[7] + 1735328473);
		j = roundG(i1, j2, k1, 20, j + ai[12] - 1926607734);
		k1 = roundH(j, i1, j2, 4, k1 + ai[5] - 378558);
		j2 = roundH(k1, j, i1, 11, j2 + ai[8] - 2022574463);
		i1 = roundH(j2, k1, j, 16, i1 + ai[11] + 1839030562);
		j = roundH(i1, j2, k1, 23, j + ai[14] - 35309556);
		k1 = roundH(j, i1, j2, 4, k1 + ai[1] - 1530992060);
		j2 = roundH(k1, j, i1, 11, j2 + ai[4] + 1272893353);
		i1 = roundH(j2, k1, j, 16, i1 + ai[7] - 155497632);
		j = roundH(i1, j2, k1, 23, j + ai[10] - 1094730640);
		k1 = roundH(j, i1, j2, 4, k1 + ai[13] + 681279174);
		j2 = roundH(k1, j, i1, 11, j2 + ai[0] - 358537222);
		i1 = roundH(j2, k1, j, 16, i1 + ai[3] - 722521979);
		j = roundH(i1, j2, k1, 23, j + ai[6] + 76029189);
		k1 = roundH(j, i1, j2, 4, k1 + ai[9] - 640364487);
		j2 = roundH(k1, j, i1, 11, j2 + ai[12] - 421815835);
		i1 = roundH(j2, k1, j, 16, i1 + ai[15] + 530742520);
		j = roundH(i1, j2, k1, 23, j + ai[2] - 995338651);
		k1 = roundI(j, i1, j2, 6, k1 + ai[0] - 198630844);
		j2 = roundI(k1, j, i1, 10, j2 + ai[7] + 1126891415);
		i1 = roundI(j2, k1, j, 15, i1 + ai[14] - 1416354905);
		j = roundI(i1, j2, k1, 21, j + ai[5] - 57434055);
		k1 = roundI(j, i1, j2, 6, k1 + ai[12] + 1700485571);
		j2 = roundI(k1, j, i1, 10, j2 + ai[3] - 1894986606);
		i1 = roundI(j2, k1, j, 15, i1 + ai[10] - 1051523);
		j = roundI(i1, j2, k1, 21, j + ai[1] - 2054922799);
		k1 = roundI(j, i1, j2, 6, k1 + ai[8] + 1873313359);
		j2 = roundI(k1, j, i1, 10, j2 + ai[15] - 30611744);
		i1 = roundI(j2, k1, j, 15, i1 + ai[6] - 1560198380);
		j = roundI(i1, j2, k1, 21, j + ai[13] + 1309151649);
		k1 = roundI(j, i1, j2, 6, k1 + ai[4] - 145523070);
		j2 = roundI(k1, j, i1, 10, j2 + ai[11] - 1120210379);
		i1 = roundI(j2, k1, j, 15, i1 + ai[2] + 718787259);
		j = roundI(i1, j2, k1, 21, j + ai[9] - 343485551);
		// Adding the working values to the prior state chains this block into the next.
		ai1[0] += k1;
		ai1[1] += j;
		ai1[2] += i1;
		ai1[3] += j2;
	}

	/**
	 * Writes words of ai as little-endian bytes until i bytes are written, then returns abyte0.
	 * The callers pass 8 or 16, so i is a multiple of 4.
	 */
	private static final byte[] wordsToBytes(byte abyte0[], int ai[], int i) {
		int j = 0;
		int k;
		for (k = 0; j < i;) {
			abyte0[j] = (byte) ai[k];
			int l = j + 1;
			abyte0[l] = (byte) (ai[k] >>> 8);
			j = l + 1;
			abyte0[j] = (byte) (ai[k] >>> 16);
			j++;
			abyte0[j] = (byte) (ai[k] >>> 24);
			j++;
			k++;
		}

		return abyte0;
	}

	public static final byte[] md5Bytes(String s) {
		// getBytes uses the platform default charset, so the digest of non-ASCII text depends on
		// it.
		byte abyte0[] = s.getBytes();
		return computeMd5(abyte0, abyte0.length);
	}

	public static final String md5Hex(String s) throws NoSuchAlgorithmException {
		MessageDigest messagedigest;
		messagedigest = MessageDigest.getInstance("MD5");
		messagedigest.update(s.getBytes());
		byte abyte0[] = messagedigest.digest();
		StringBuffer stringbuffer = new StringBuffer();
		for (int k = 0; k < abyte0.length; k++) {
			// Each byte is masked to 0 to 255 and padded to two digits; for example, 0x0a gives a,
			// which becomes 0a. So 16 digest bytes make 32 characters.
			String s1 = Integer.toHexString(0xff & abyte0[k]);
			if (s1.length() == 1)
				s1 = new StringBuffer().append('0').append(s1).toString();
			stringbuffer.append(s1);
		}
		return stringbuffer.toString();
	}
}
