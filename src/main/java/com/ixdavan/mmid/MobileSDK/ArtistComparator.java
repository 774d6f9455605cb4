/*
 * Orders album attributes by artist with String.compareTo, so "Zed" sorts before "abc". Null or
 * empty artists go last, and two of them count as equal.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.Comparator;

class ArtistComparator implements Comparator<GNAlbumIdAttributes> {
  public int compare(GNAlbumIdAttributes e1, GNAlbumIdAttributes e2) {
    String attr1 = e1.getArtist();
    String attr2 = e2.getArtist();
    try {
      if ((attr2 == null || attr2.equals("")) && (attr1 == null || attr1.equals(""))) {
        return 0;
      }
      if (attr1 == null || attr1.equals("")) {
        return 1;
      } else if (attr2 == null || attr2.equals("")) {
        return -1;
      } else {
        return attr1.compareTo(attr2);
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return 0;
  }
}
