package com.ixdavan.mmid.MobileSDK;

/**
 * The GNDescriptor holds an id together with its order and descriptive data.
 */

public class GNDescriptor {

	private String ord;
	private String id;
	private String data;
	
	/**
	 * Object init with the info passed in 
	 * @param id descriptor Id
	 * @param ord descriptor Ord
	 * @param data descriptor data
	 */
	public GNDescriptor(String id, String ord, String data) {
		this.id = id;
		this.data = data;
		this.ord = ord;
	}

	
	/**
	 * Package-private. GNDescriptorComparator orders descriptors by this value as a string.
	 */
	String getOrd(){
		return this.ord;
	}
	public String getId(){
		return this.id;
	}
	public String getData() {
		return this.data;
	}
}
