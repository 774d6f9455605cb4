package com.ixdavan.mmid.MobileSDK;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * GNLinkData is a class representing a external IDs for this device.
 */
public class GNLinkData implements Serializable
{
	/** Unique identifier representing the ID provider */
	private String source;

	/** External identifier (ID) */
	private String uid;

	/**
	 * Both values must be non-null and non-empty.
	 */
	GNLinkData( String newSource, String newId )
	{
		GNAssert.Assert( newSource != null, "source is null" );
		GNAssert.Assert( newSource.length() > 0, "source is empty" );
		source = newSource;

		GNAssert.Assert( newId != null, "id is null" );
		GNAssert.Assert( newId.length() > 0, "id is empty" );
		uid = newId;
	}

	/** Getter for source */
	public String getSource()
	{
		return source;
	}

	/** Getter for id */
	public String getId()
	{
		return uid;
	}


	/**
	 * Returns null rather than an empty array when there are no XID children. Each XID's
	 * DATASOURCE attribute becomes the source and its text the id, so an XID lacking either fails
	 * the constructor asserts.
	 */
	static GNLinkData[] parseLinkData( Node rootNode )
	{
		ArrayList<Node> xidNodes = GNDOM.childNodesNamed( rootNode, "XID" );
		if ( xidNodes.size() == 0 )
		{
			return null;
		}

		GNLinkData linkData[] = new GNLinkData [ xidNodes.size() ];

		int count = 0;
		for ( Node xidNode : xidNodes )
		{
			String source = GNDOM.attributeValue( xidNode, "DATASOURCE" );
			String id = GNDOM.getNodeValue( xidNode );

			GNLinkData ld = new GNLinkData( source, id );
			linkData[ count++ ] = ld;
		}
		return linkData;
	}
}
