package com.ixdavan.mmid.MobileSDK;

/**
 * 
 * For internal use only
 * 
 */
class GNVersion {
	
	/** SDK version. */
	public final static String GNSDKVersion = "3.3.2.3";


	/** Library version, used as suffix of the native library name. */
	public final static String GNLibraryVersion = "3.3.2.3";

}
