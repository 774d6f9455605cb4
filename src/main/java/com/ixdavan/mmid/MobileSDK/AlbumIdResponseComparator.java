/*
 * Orders search responses by album title with String.compareTo, so uppercase sorts first. Null or
 * empty titles go last, and two of them count as equal.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.Comparator;

class AlbumIdResponseComparator implements Comparator<GNSearchResponse> {
  public int compare(GNSearchResponse e1, GNSearchResponse e2) {
    String e1Str = e1.getAlbumTitle();
    String e2Str = e2.getAlbumTitle();
    try {
      if ((e2Str == null || e2Str.equals("")) && (e1Str == null || e1Str.equals(""))) {
        return 0;
      }
      if (e1Str == null || e1Str.equals("")) {
        return 1;
      } else if (e2Str == null || e2Str.equals("")) {
        return -1;
      } else {
        return e1Str.compareTo(e2Str);
      }
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return 0;
  }
}
