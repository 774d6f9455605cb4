/*
 * Reads ID3 tag fields through a native library: each public getter passes the file path to its
 * matching native method and returns that method's string.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class ID3TAGJNI {
    static {
		String version = "3.3.2.3";

		try {
			if (version.length() != 0) {
				// The version is joined with a dot, so the name loaded is gnmc_id3tag.3.3.2.3,
				// which Android maps to libgnmc_id3tag.3.3.2.3.so.
				version = "." + version;
			}
			// A failed load is only logged, so later native calls throw UnsatisfiedLinkError.
			System.loadLibrary("gnmc_id3tag" + version);
		}
		catch (UnsatisfiedLinkError ule) { Log.e("JNI", "WARNING: Could not load libgnmc_id3tag.so"); }
    }

    public String GetGNID(String filePath){
    	return nativeGetGNID(filePath);
    }

    public String GetArtist(String filePath){
    	return nativeGetArtist(filePath);
    }

    public String GetAlbum(String filePath){
    	return nativeGetAlbum(filePath);
    }

    public String GetTitle(String filePath){
    	return nativeGetTitle(filePath);
    }

    public String GetGenre(String filePath){
    	return nativeGetGenre(filePath);
    }

    public native String nativeGetGNID(String filePath);
    public native String nativeGetArtist(String filePath);
    public native String nativeGetAlbum(String filePath);
    public native String nativeGetTitle(String filePath);
    public native String nativeGetGenre(String filePath);
}
