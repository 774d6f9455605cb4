package com.ixdavan.mmid.MobileSDK;

/**
 * Implementations are driven in order: formatXML, then doPost with its output, then the postResult
 * callback.
 */
interface GNPostHandler
{
	/** formats the XML as a string, so that the operation can post it over the web interface at the appropriate time */
	public String formatXML();

	/** performs the post of the given query XML */
	public void doPost( String queryXML );

	/** called with the web service response when the post completes */
	public void postResult( String resultXML, int httpCode, String httpResult );
}
