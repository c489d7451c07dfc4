/*
 * Decodes a slice of a byte array from Base64 with Android's DEFAULT flags; Base64.decode throws
 * IllegalArgumentException for invalid input.
 */
package de.norlalin.sys4.lib;

import android.util.Base64;

/**
 * Base64 decoding (standard alphabet, line breaks allowed).
 */
public final class Base64Codec {

	private Base64Codec() {
	}

	public static byte[] decode(byte[] p_Data, int p_Offset, int p_Length) {
		return Base64.decode(p_Data, p_Offset, p_Length, Base64.DEFAULT);
	}
}
