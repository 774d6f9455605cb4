/*
 * Adapts FPXCallback events for a GNSearchResultReady listener and a GNConfig. A status update
 * becomes a GNStatus object and is passed on only when the listener also implements
 * GNOperationStatusChanged. Debug messages are appended to the config's debug log.
 */
package com.ixdavan.mmid.MobileSDK;

class FpxCallBackWrapper implements FPXCallback{

    GNConfig config;
    GNSearchResultReady gnSearchResultReady;

    FpxCallBackWrapper(GNSearchResultReady gnSearchResultReady, GNConfig config){
        this.gnSearchResultReady = gnSearchResultReady;
        this.config = config;
    }
    public void fpxStatusUpdate(GNStatusEnum status, String statusMessage, int percentDone)
    {
        // A listener that does not implement GNOperationStatusChanged receives no status updates
        // at all.
        if(gnSearchResultReady instanceof GNOperationStatusChanged)
        {
            GNStatus gnStatus = new GNStatus(status, statusMessage, percentDone);
            ((GNOperationStatusChanged)gnSearchResultReady).GNStatusChanged(gnStatus);
        }

    }

    public void fpxDebugMsg(String msg){
        config.appendToDebugLog(msg);
    }
}
