/*
 * Plain data holder with public, mutable fields and no behavior of its own.
 */
package com.ixdavan.mmid.MobileSDK;

class Fingerprint_info_t {
    public int sample_rate;
    public int channels;
    public int encoding;
    public String alg_name;
    public String alg_version;
}
