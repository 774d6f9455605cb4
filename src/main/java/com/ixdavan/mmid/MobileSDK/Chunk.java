/*
 * Holds a type, size and version that are set once in the constructor and read through protected
 * getters.
 */
package com.ixdavan.mmid.MobileSDK;

class Chunk {
  private int type;
  private int size;
  private int version;
  
  protected Chunk(int type, int size, int version) {
    this.type = type;
    this.size = size;
    this.version = version;
  }
  
  protected int getVersion() {
    return version;
  }
  
  protected int getSize() {
    return size;
  }
  
  protected int getType() {
    return type;
  }
}
