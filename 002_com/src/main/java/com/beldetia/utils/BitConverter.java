package com.beldetia.utils;

/** Writes values into byte buffers. */
public class BitConverter {
	/** Writes the four bytes of a float at offset, least significant first when littleEndian. */
	public static void write(byte[] buffer, int offset, float value, boolean littleEndian) {
		int bits = Float.floatToIntBits(value);
		for (int i = 0; i < 4; i++)
			buffer[offset + (littleEndian ? i : 3 - i)] = (byte) (bits >> (8 * i));
	}
}
