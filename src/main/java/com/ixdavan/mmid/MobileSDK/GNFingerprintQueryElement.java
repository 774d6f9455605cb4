/*
 * Holds the fingerprint XML for subclasses; formatXML stays abstract, so each subclass decides how
 * the XML goes into the query.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * The fingerprint part of a query, built from the fingerprint XML.
 */
abstract class GNFingerprintQueryElement extends GNQueryElement
{
	private String fingerprintXML;

	GNFingerprintQueryElement( String fingerprintXML )
	{
		this.fingerprintXML = fingerprintXML;
	}

	String getFingerprintXML()
	{
		return fingerprintXML;
	}
}
