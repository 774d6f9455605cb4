/*
 * Wraps the whole inherited fingerprint XML, unchanged, in a CDATA section inside a Philips
 * FINGERPRINT element, so its markup travels as plain text.
 */
package com.ixdavan.mmid.MobileSDK;

class GNMIDStreamFingerprintQueryElement extends GNFingerprintQueryElement
{
	GNMIDStreamFingerprintQueryElement( String fingerPrint )
	{
		super( fingerPrint );
	}

	String formatXML()
	{
		String fingerPrint = getFingerprintXML();
		StringBuilder sb = new StringBuilder();

		sb.append( "\n" );

		sb.append( "<FINGERPRINT ALGORITHM=\"Philips\" VERSION=\"1.1\">\n" );
		sb.append( "<DATA MIME_TYPE=\"text/xml\" SUBTYPE=\"AUDIO\" ENCODING=\"CDATA\"><![CDATA[" ).append( fingerPrint ).append( "]]>" ).append( "\n" );
		sb.append( "</DATA>" ).append( "\n" );
		sb.append( "</FINGERPRINT>" ).append( "\n" );

		return sb.toString();
	}
}
