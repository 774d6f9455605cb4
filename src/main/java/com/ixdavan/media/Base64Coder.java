/*
 * Wraps android.util.Base64: encode returns characters with no line breaks (NO_WRAP), and decode
 * uses the DEFAULT flags.
 */
package com.ixdavan.media;

import android.util.Base64;

/**
 * Base64 encoding and decoding, handed on to the platform's Base64.
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
