/*
 * Turns an audio file into a fingerprint string through a native decoder library. setSource
 * records the path and file type. getFingerprint then calls the native method for MP3, AAC or WAV
 * and keeps its status code for getErrorCode. setSource must be called first, because
 * getFingerprint reads the fields it sets.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class DECODERJNI {
  static {
    try {
      String sdkVersion = "3.3.2.3";
      if (sdkVersion.length() != 0)
        sdkVersion = "." + sdkVersion;
      System.loadLibrary("gnmc_decoder" + sdkVersion);
    } catch (UnsatisfiedLinkError e) {
      Log.e("JNI", "WARNING: Could not load libgnmc_decoder.so");
    }
  }

  private String filePath = null;
  private MediaType.GNMediaFileType fileType = MediaType.GNMediaFileType.SRC_UNKNOWN;
  private int error = 0;

  protected boolean setSource(String path) {
    filePath = path;
    fileType = MediaType.getFileType(path);

    if (fileType == MediaType.GNMediaFileType.SRC_UNKNOWN) {
      return false;
    } else {
      return true;
    }

  }

  protected String getFingerprint() {
    String result = null;
    BlobHolder blobholder = new BlobHolder();

    switch (fileType) {
    case SRC_MP3:
      error = nativeGetFingerprintFromMP3(filePath, blobholder);
      break;
    case SRC_AAC:
      error = nativeGetFingerprintFromAAC(filePath, blobholder);
      break;
    case SRC_WAV:
      error = nativeGetFingerprintFromWAV(filePath, blobholder);
      break;
    default:
      break;
    }

    // A nonzero status or a missing blob yields null. For an unknown type no native call runs, and
    // error keeps its earlier value.
    if (error == 0 && (null != blobholder.blob)) {
      result = new String(blobholder.blob);
    }
    return result;
  }

  protected int getErrorCode() {
    return error;
  }

  // JNI native function definitions

  protected native int nativeGetFingerprintFromMP3(String inputFileName, Object obj);

  protected native int nativeGetFingerprintFromAAC(String inputFileName, Object obj);

  protected native int nativeGetFingerprintFromWAV(String inputFileName, Object obj);

}
