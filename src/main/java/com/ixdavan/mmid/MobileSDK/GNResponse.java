/*
 * Converts a reply status string into one of three enum values, throwing a RuntimeException for
 * anything else.
 */
package com.ixdavan.mmid.MobileSDK;

class GNResponse 
{
  enum GNResponseStatus { OK, ERROR, NO_MATCH }
  private GNResponseStatus status;
  
  GNResponse(String statusStr)
  {
    // Matching is exact and case-sensitive, so "ok" throws.
    if(statusStr.equals("OK"))
    {
      status = GNResponseStatus.OK;
    }
    else if(statusStr.equals("ERROR"))
    {
      status = GNResponseStatus.ERROR;
    }
    else if(statusStr.equals("NO_MATCH"))
    {
      status = GNResponseStatus.NO_MATCH;
    }
    else
    {
      throw new RuntimeException("unmatched status: "+statusStr);
    }
  }
  
  GNResponseStatus getStatus()
  {
    return status;
  }
}
