/*
 * Keeps raw fingerprint bytes; the constructor takes version before size and reorders them into
 * Chunk's (type, size, version).
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * A fingerprint chunk of a bundle item. GNBundleIngest passes the version before the size.
 */
class FPChunk extends Chunk {
  private byte[] fp;

  protected FPChunk(int type, int version, int size, byte[] fp) {
    super(type, size, version);
    this.fp = fp;
  }

  protected byte[] getFp() {
    return fp;
  }
}
