package com.ixdavan.mmid.MobileSDK;

/**
 * GNCoverArt - result information pertaining to coverArt.
 */
public class GNCoverArt {
	private String size;
	private byte[] data;
	private String mimeType;
	/** set for cover art given by URL; its bytes are fetched on getData */
	private GNImage image;
	
	/**
	 * All three values must be non-null. getData() returns this same array, so changes to it are
	 * visible to every holder.
	 */
	GNCoverArt(String inSize, byte[] inData, String inMimeType) {
		GNAssert.Assert(inSize != null, "size");
		size = inSize;
		GNAssert.Assert(inData != null, "data");
		data = inData;
		GNAssert.Assert(inMimeType != null, "mimeType");
		mimeType = inMimeType;
		
	}

	GNCoverArt(String url) {
		image = new GNImage(url);
	}
	
	/**
	 * Prints the GNCoverArt object as a String.
	 * @return a String describing the size, mime type and data length
	*/
	public String toString() {
		// Only the byte count of the data is printed, never its contents.
		return ("coverArt => "
				+ "size:" + size
				+ " mimeType:" + mimeType
				+ " data: " + data.length + " bytes");
	}

	
	/**
	 * Returns the CoverArt size.  Possible values are:<br>
	 * THUMBNAIL<br>
	 * SMALL<br>
	 * MEDIUM<br>
	 * LARGE<br>
	 * XLARGE
	 * @return a String containing the coverArt size.
	 */
	public String getSize() {
		return size;
	}
	
	/**
	 * Return given coverArt binary data
	 * @return a byte array representing the coverArt data.
	 */
	public byte[] getData() {
		if (image != null)
			return image.getData();
		return data;
	}
	
	/**
	 * Return given coverArt mime type
	 * @return a String representing the mimeType of the coverArt data
	 */
	public String getMimeType() {
		return mimeType;
	}
	
}
