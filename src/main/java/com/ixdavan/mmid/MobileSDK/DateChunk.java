/*
 * Adds one long time value to a Chunk; GNLocalCacheTest writes it as milliseconds since the epoch
 * to bound an item's validity.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * A start or end date chunk of a bundle item.
 */
class DateChunk extends Chunk {
  private long time;

  protected DateChunk(int type, int size, int version, long time) {
    super(type, size, version);
    this.time = time;
  }

  protected long getTime() {
    return time;
  }
}
