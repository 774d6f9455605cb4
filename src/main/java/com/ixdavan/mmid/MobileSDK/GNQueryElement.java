/*
 * Base of query parts; each subclass returns its own XML fragment from formatXML.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * A part of a web service query that writes itself as XML.
 */
abstract class GNQueryElement
{
	abstract String formatXML();
}
