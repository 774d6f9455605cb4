/*
 * Builds the QUERIES envelopes posted to the web service. The REGISTER envelope carries just the
 * client ID. The authenticated envelopes put optional LANG and COUNTRY lines, then an AUTH block
 * with client, user and SDK_INFO, ahead of the XML produced by a subclass's formatXML.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.Build;

abstract class GNQuery extends GNQueryElement
{
	static String formatRegisterQuery( String clientID, String lang, String country )
	{
		assert( clientID != null );
		// format the query according to spec.
		StringBuilder sb = new StringBuilder();
		sb.append( "\n" );
		sb.append( "<QUERIES>" ).append( "\n" );
		sb.append( formatLang( lang ) );
		sb.append( formatCountry( country ) );
		sb.append( "<QUERY CMD=\"REGISTER\">" ).append( "\n" );
		sb.append( "<CLIENT>" ).append( clientID ).append( "</CLIENT>" ).append( "\n" );
		sb.append( "</QUERY>" ).append( "\n" );
		sb.append( "</QUERIES>" ).append( "\n" );
		return sb.toString();
	}

	/**
	 * Adds the SDK_INFO portion of the request
	 */
	private static String formatSdkInfo( String sdkVersion )
	{
		String sval = "";
		GnAndroidSdkInfo sdkInfo = new GnAndroidSdkInfo();
		// A null or empty version omits SDK_INFO entirely, leaving only CLIENT and USER inside
		// AUTH.
		if ( sdkVersion != null && sdkVersion.length() > 0 )
		{
			// Combines the version with the device manufacturer, the Android release and the UID
			// from GnAndroidSdkInfo as quoted name=value pairs.
			sval = "<SDK_INFO>sdk=\"MC " + sdkVersion + "\","
					+ "mfg=\"" + Build.MANUFACTURER + "\","
					+ "os=\"Android " + Build.VERSION.RELEASE + "\","
					+ "devicestring=\"" + sdkInfo.getUID() + "\""
					+ "</SDK_INFO>" ;
		}
		return sval;
	}


	static String formatAuthQuery( String clientID, String userID, String sdkVersion, String lang, GNQuery query, String country )
	{
		// The subclass XML is formatted first and inserted unchanged after AUTH.
		String qval = query.formatXML();
		// format the query according to spec.
		StringBuilder sb = new StringBuilder();
		sb.append( "\n" );
		sb.append( "<QUERIES>" ).append( "\n" );
		sb.append( formatLang( lang ) );
		sb.append( formatCountry( country ) );
		sb.append( "<AUTH>" ).append( "\n" );
		sb.append( "<CLIENT>" ).append( clientID ).append( "</CLIENT>" );
		sb.append( "<USER>" ).append( userID ).append( "</USER>" );
		sb.append( formatSdkInfo( sdkVersion ) ).append( "\n" );
		sb.append( "</AUTH>" ).append( "\n" );
		sb.append( qval );
		sb.append( "</QUERIES>" ).append( "\n" );
		return sb.toString();
	}


	static String formatRequestQuery( String clientID, String userID, String sdkVersion, String lang, GNQuery query, String country )
	{
		String qval = query.formatXML();
		// Unlike formatAuthQuery, an empty query body returns an empty string with no envelope,
		// meaning there is nothing to send.
		if ( qval.equals( "" ) )
		{
			// no query required to send
			return qval;
		}
		// format the query according to spec.
		StringBuilder sb = new StringBuilder();
		sb.append( "\n" );
		sb.append( "<QUERIES>" ).append( "\n" );
		sb.append( formatLang( lang ) );
		sb.append( formatCountry( country ) );
		sb.append( "<AUTH>" ).append( "\n" );
		sb.append( "<CLIENT>" ).append( clientID ).append( "</CLIENT>" );
		sb.append( "<USER>" ).append( userID ).append( "</USER>" );
		sb.append( formatSdkInfo( sdkVersion ) ).append( "\n" );
		sb.append( "</AUTH>" ).append( "\n" );
		sb.append( qval );
		sb.append( "</QUERIES>" ).append( "\n" );
		return sb.toString();
	}

	private static String formatLang( String lang )
	{
		String result = "";

		// For example, "eng" gives "<LANG>eng</LANG>\n", while null or "" adds nothing.
		if ( null != lang && lang.length() > 0 )
		{
			result = "<LANG>" + lang + "</LANG>" + "\n";
		}
		return result;
	}

	private static String formatCountry( String country )
	{
		String result = "";

		// Follows the same rule as formatLang: null or empty adds no COUNTRY line.
		if ( null != country && country.length() > 0 )
		{
			result = "<COUNTRY>" + country + "</COUNTRY>" + "\n";
		}
		return result;
	}
}
