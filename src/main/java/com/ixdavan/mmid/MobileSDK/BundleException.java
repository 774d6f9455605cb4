/*
 * Checked exception with an optional message and no extra state.
 */
package com.ixdavan.mmid.MobileSDK;

class BundleException extends Exception {
  private static final long serialVersionUID = 1L;

  public BundleException() {
    super();
  }
  public BundleException(String msg) {
    super(msg);
  }
}
