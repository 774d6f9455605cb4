package com.ixdavan.mmid.MobileSDK;

/**
 * Cover art Image as returned as part of a search result
 */
public class GNImage {

	private String size;
	private byte[] data;
	private String mimeType;
	private String url;

	/**
	 * This form holds the image bytes inline and leaves url null.
	 */
	public GNImage( byte[] data, String size, String mimeType ) {
		GNAssert.Assert( size != null, "size" );
		this.size = size;

		GNAssert.Assert( data != null, "data" );
		this.data = data;

		GNAssert.Assert( mimeType != null, "mimeType" );
		this.mimeType = mimeType;
	}

	/**
	 * This form holds only a URL, so size and mimeType stay null.
	 */
	public GNImage( String URL) {
		GNAssert.Assert( URL != null, "URL" );
		this.url= URL;
	}

	/**
	 * Data, Raw data of the image returned; fetched from the URL if not yet loaded
	 * @return
	 */
	public byte[] getData() {
		// The fetched bytes are cached in data, so a successful fetch happens at most once. A null
		// fetch result leaves data null, and the next call tries again.
		if(data == null && url != null){
			data = getImageData();
		}
		return data;
	}

	/**
	 * Size of the image
	 * @return
	 */
	public String getSize() {
		return size;
	}

	/**
	 * Mimetype -mimetype of the binary of the returned image
	 * @return
	 */
	public String getMimeType() {
		return mimeType;
	}


	/**
	 * URL of the image.
	 * @return
	 */
	public String getUrl() {
		return url;
	}


	/**
	 * To String
	 * @return
	 */
	public String toString() {
		String strval = "GNImage => size:"+size+" mimeType:"+mimeType+" data: "+(data == null ? 0 : data.length)+" bytes";
		return strval;
	}

	/**
	 * get Image Data as byte array
	 * @return
	 */
	private byte[] getImageData(){
		// A null or empty URL returns null without a request.
		if(url!=null && url.length()!=0){
			SyncWebService webService = new SyncWebService();
			data = webService.getDataFromHttpGetURL(url);
			return data;
		}else
			return null;

	}
}
