package com.ixdavan.mmid.MobileSDK;

// This callback class is defined so we can give status updates from FPXJNI.

interface FPXCallback {
  /**
   * percent reports progress within fpProgressPhase.
   */
  public void fpxStatusUpdate(GNStatusEnum fpProgressPhase, String message, int percent);
  public void fpxDebugMsg(String message);
}
