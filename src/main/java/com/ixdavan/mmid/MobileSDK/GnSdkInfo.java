package com.ixdavan.mmid.MobileSDK;

/**
 * This interface defines methods that providers of different OS SDKs must implement.
 *
 */
interface GnSdkInfo {
    /**
     * Get simple unique/user identifier.
     * @return User identifier.
     */
    String getUID();

    /**
     *
     * @return OS/Firmware level of the host.
     */
    String getOS();

    /**
     *
     * @return SDK level of the host SDK.
     */
    String getSDK();

    /**
     *
     * @return Manufacturer of the host SDK/phone.
     */
    String getMFG();

}
