/*
 * Keeps album metadata as an XML string; like FPChunk, its constructor takes version before size
 * and swaps them back when calling Chunk.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * An album metadata chunk of a bundle item. GNBundleIngest passes the version before the size.
 */
class MetadataChunk extends Chunk {
  private String metadataXML;

  protected MetadataChunk(int type, int version, int size, String metadataXML) {
    super(type, size, version);
    this.metadataXML = metadataXML;
  }

  protected String getMetadataXML() {
    return metadataXML;
  }
}
