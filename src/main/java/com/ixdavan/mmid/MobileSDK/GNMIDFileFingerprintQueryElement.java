/*
 * Builds the fingerprint part of a query for the Cantametrix algorithm. It takes the inherited
 * fingerprint XML, cuts out the text inside its first FP_BLOCK element and wraps that text in
 * FINGERPRINT and DATA tags.
 */
package com.ixdavan.mmid.MobileSDK;

class GNMIDFileFingerprintQueryElement extends GNFingerprintQueryElement
{
	GNMIDFileFingerprintQueryElement( String fingerPrint )
	{
		super( fingerPrint );
	}

	private String extractCantametrixFingerprint( String text )
	{
		String stuff = null;
		String prefix = "<FP_BLOCK ";
		String suffix = "</FP_BLOCK>";
		int prefixIndex = text.indexOf( prefix );
		if ( prefixIndex > -1 )
		{
			// The content starts just after the '>' that closes the FP_BLOCK opening tag and ends
			// at the next closing tag, with surrounding whitespace trimmed.
			int start = text.indexOf( ">", prefixIndex ) + 1;
			int end = text.indexOf( suffix, start );
			stuff = text.substring( start, end ).trim();
		}
		return stuff;
	}

	String formatXML()
	{
		String fingerPrint = getFingerprintXML();
		StringBuilder sb = new StringBuilder();

		sb.append( "\n" );

		// Cantametrix fingerprint
		String cantametrixFP = extractCantametrixFingerprint( fingerPrint );
		sb.append( "<FINGERPRINT ALGORITHM=\"Cantametrix\" VERSION=\"1.1\">\n" );
		sb.append( "<DATA>" ).append( cantametrixFP ).append( "</DATA>" ).append( "\n" );
		sb.append( "</FINGERPRINT>" ).append( "\n" );

		return sb.toString();
	}
}
