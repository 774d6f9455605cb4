/*
 * Wraps a native tag-reading library: each public getter passes the file path to the matching
 * native method and returns that method's string unchanged.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class AACTAGJNI {
  static {
    // The version string is appended to the library name after a dot. A failed load is only
    // logged, so later native calls throw UnsatisfiedLinkError.
    try {
      String sdkVersion = "3.3.2.3";
      if (sdkVersion.length() != 0)
        sdkVersion = "." + sdkVersion;
      System.loadLibrary("gnmc_aactag" + sdkVersion);
    } catch (UnsatisfiedLinkError e) {
      Log.e("JNI", "WARNING: Could not load libgnmc_aactag.so");
    }
  }

  public String GetGNID(String filePath) {
    return nativeGetGNID(filePath);
  }

  public String GetArtist(String filePath) {
    return nativeGetArtist(filePath);
  }
  
  public String GetAlbum(String filePath) {
    return nativeGetAlbum(filePath);
  }
  
  public String GetTitle(String filePath) {
    return nativeGetTitle(filePath);
  }
  
  public String GetGenre(String filePath) {
    return nativeGetGenre(filePath);
  }

  // JNI native function definitions
  public native String nativeGetGNID(String filePath);
  public native String nativeGetArtist(String filePath);
  public native String nativeGetAlbum(String filePath);
  public native String nativeGetTitle(String filePath);
  public native String nativeGetGenre(String filePath);
}
