package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class ID3TAGJNI {
    static {
		// The version becomes part of the library name, e.g. gnmc_id3tag.3.3.2.3; an empty version
		// loads plain gnmc_id3tag.
		String version = "3.3.2.3";

		try {
			if (version.length() != 0) {
				version = "." + version;
			}
			// A load failure is only logged; later native calls then throw UnsatisfiedLinkError.
			System.loadLibrary("gnmc_id3tag" + version);
		}
		catch (UnsatisfiedLinkError ule) { Log.e("JNI", "WARNING: Could not load libgnmc_id3tag.so"); }
    }

    public String GetGNID(String macroSubmit){
    	return nativeGetGNID(macroSubmit);
    }

    public String GetArtist(String macroSubmit){
    	return nativeGetArtist(macroSubmit);
    }

    public String GetAlbum(String macroSubmit){
    	return nativeGetAlbum(macroSubmit);
    }

    public String GetTitle(String macroSubmit){
    	return nativeGetTitle(macroSubmit);
    }

    public String GetGenre(String macroSubmit){
    	return nativeGetGenre(macroSubmit);
    }

    public native String nativeGetGNID(String macroSubmit);
    public native String nativeGetArtist(String macroSubmit);
    public native String nativeGetAlbum(String macroSubmit);
    public native String nativeGetTitle(String macroSubmit);
    public native String nativeGetGenre(String macroSubmit);
}
