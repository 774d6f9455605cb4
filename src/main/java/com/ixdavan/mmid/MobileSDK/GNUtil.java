/*
 * One static helper that reports file-append failures as false instead of throwing.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers.
 */
class GNUtil
{
	/**
	 * Appends the text to the file in UTF-8, creating the file if needed.
	 * @return true on success
	 */
	static boolean appendUTF8(String path, String text)
	{
		// Opening with append set to true creates a missing file and keeps existing text;
		// try-with-resources closes the stream on every path.
		try (FileOutputStream out = new FileOutputStream(path, true))
		{
			out.write(text.getBytes("UTF-8"));
			return true;
		}
		catch (IOException e)
		{
			// Any IOException, including a missing directory or an unsupported encoding, becomes
			// false rather than an exception.
			return false;
		}
	}
}
