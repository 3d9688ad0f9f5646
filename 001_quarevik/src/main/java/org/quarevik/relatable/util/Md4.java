package org.quarevik.relatable.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class Md4 {
	private final static int A = 0x67452301;
	private final static int B = 0xefcdab89;
	private final static int C = 0x98badcfe;
	private final static int D = 0x10325476;
	private final static int[] K = {0, 0x5a827999, 0x6ed9eba1};
	private final static int[][] S = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};

	/**
	 * Holds the running state between calls, so one instance serves one call at a time.
	 */
	final private ByteBuffer buf = ByteBuffer.allocate(16);

	public byte[] md4(String input) {
		// state, stored as four ints in buf
		buf.rewind();
		// Rewinding makes this view start at byte 0 of buf. Its little-endian order sets the byte
		// order of the result, as MD4 outputs it.
		final IntBuffer state = buf.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		// Uses the platform default charset.
		final byte[] bytes = input.getBytes();

		// init
		state.put(A);
		state.put(B);
		state.put(C);
		state.put(D);

		// work out what the padded string should be
		int length = bytes.length;
		// Rounds up so there is room for the 0x80 byte and the 8-byte length. 55 bytes give 64,
		// and 56 bytes give 128.
		final int paddedLength = ((length + 8) / 64 + 1) * 64;

		byte[] paddedInput = new byte[paddedLength];
		System.arraycopy(bytes, 0, paddedInput, 0, length);
		paddedInput[length] = (byte) 0x80;

		long originalLengthBits = length * 8L;

		// The bit length is stored least significant byte first.
		for (int i = 0; i < 8; i++)
			paddedInput[paddedLength - 8 + i] = (byte) (originalLengthBits >>> (i * 8));

		// work on the input in blocks.
		for (int i = 0; i < paddedLength; i += 64) {
			int[] chunk = new int[16];

			for (int j = 0; j < 64; j += 4) {
				// Assembles each word little-endian from four bytes.
				chunk[j / 4] = (paddedInput[i + j] & 0xff) |
						(paddedInput[i + j + 1] & 0xff) << 8 |
						(paddedInput[i + j + 2] & 0xff) << 16 |
						(paddedInput[i + j + 3] & 0xff) << 24;
			}

			int a = state.get(0);
			int b = state.get(1);
			int c = state.get(2);
			int d = state.get(3);

			for (int j = 0; j < 48; j++) {
				int f, g;

				if (j < 16) {
					f = (b & c) | (~b & d);
					g = j;
				} else if (j < 32) {
					f = (b & c) | (b & d) | (c & d);
					g = (j % 4) * 4 + j / 4 - 4;
				} else {
					f = b ^ c ^ d;
					g = Integer.reverse(j) >>> 28;
				}

				int temp = d;
				d = c;
				c = b;

				// b = left-rotate(a + f + chunk[g] + K, s)
				int newA = a + f + chunk[g] + K[j / 16];
				int s = S[j / 16][j % 4];
				b = Integer.rotateLeft(newA, s);

				a = temp;
			}

			// Additions wrap modulo 2^32.
			state.put(0, a + state.get(0));
			state.put(1, b + state.get(1));
			state.put(2, c + state.get(2));
			state.put(3, d + state.get(3));
		}

		byte[] ret = new byte[16];

		for (int i = 0; i < ret.length; i++)
			ret[i] = buf.get(i);

		return ret;
	}
}
