/*
 * Pseudo-random byte source built on a 48-bit linear congruential state; nextInt returns the top
 * 32 bits of that state.
 */
package ru.pelraro.util;

public class LcgRandom {
	private static final long multiplier = 0x5DEECE66DL;
	private int buffer;
	private long u;
	private int bytesLeftInBuffer;

	protected int nextInt() {
		u = (u * multiplier + 0xBL) & 0xFFFFFFFFFFFFL;
		return (int) (u >>> 16);
	}

	public LcgRandom(long initialSeed) {
		u = (initialSeed ^ multiplier) & 0xFFFFFFFFFFFFL;
		bytesLeftInBuffer = 0;
	}

	/**
	 * Bytes come low byte first, four per int, and unused bytes carry over to the next call, so
	 * split calls yield the same stream as one call.
	 */
	public void nextBytes(byte[] dest) {
		for (int i = 0; i < dest.length; ++i) {
			if (bytesLeftInBuffer == 0) {
				buffer = nextInt();
				bytesLeftInBuffer = 4;							
			}
			dest[i] = (byte) buffer;
			buffer = buffer >>> 8;
			bytesLeftInBuffer -= 1;
		}
	}
}
