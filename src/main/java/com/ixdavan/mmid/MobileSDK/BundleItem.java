/*
 * Value object built once per parsed item. The getters return the stored chunk lists themselves,
 * not copies, so a caller that modifies them changes the item.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

/**
 * One parsed item of a bundle: its id, revision, delete flag, dates, fingerprints and metadata.
 */
class BundleItem {
  private String id;
  private int version;
  private int revision;
  private boolean deleteFlag;
  private DateChunk startDate;
  private DateChunk endDate;
  private ArrayList<FPChunk> fpChunks;
  private ArrayList<MetadataChunk> metadataChunks;

  protected BundleItem(String id, int version, int revision, boolean deleteFlag, DateChunk startDate,
      DateChunk endDate, ArrayList<FPChunk> fpChunks, ArrayList<MetadataChunk> metadataChunks) {
    this.id = id;
    this.version = version;
    this.revision = revision;
    this.deleteFlag = deleteFlag;
    this.startDate = startDate;
    this.endDate = endDate;
    this.fpChunks = fpChunks;
    this.metadataChunks = metadataChunks;
  }

  protected String getId() {
    return id;
  }

  /**
   * GNLocalCacheTest shows that, for an item id already loaded, an older revision is skipped and a
   * newer one replaces it.
   */
  protected int getRevision() {
    return revision;
  }

  /**
   * True marks an item that removes its id from the cache, as the delete item in GNLocalCacheTest
   * shows.
   */
  protected boolean isDelete() {
    return deleteFlag;
  }

  protected DateChunk getStartDate() {
    return startDate;
  }

  protected DateChunk getEndDate() {
    return endDate;
  }

  protected ArrayList<FPChunk> getFpChunks() {
    return fpChunks;
  }

  protected ArrayList<MetadataChunk> getMetadataChunks() {
    return metadataChunks;
  }
}
