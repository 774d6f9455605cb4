/*
 * Parses a bundle XML response into one GNBundleData. parse builds the DOM and records
 * WSInvalidDataFormatFailure if it cannot. Otherwise it walks every ALBUM child, copying the album
 * GNID, PACKAGE_LANG language, artist and title, then each TRACK and EXTERNAL_ID child into lists.
 * Unreadable values become empty strings instead of exceptions, and each parse call starts from a
 * fresh GNBundleData.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

import org.w3c.dom.Node;

class GNParseBundleXML 
{

	private String responseXML;
	private GNBundleData bundleData;
	
	class GNBundleData 
	{
		/**
		 * ErrCode and ErrMessage are set only when the response cannot be parsed and stay 0 and
		 * null otherwise.
		 */
		int ErrCode;
		String ErrMessage;
		
		String language; //Language
		String gnid; // Album gnid
		String albumTitle;
		String albumArtist;
		String albumReleaseYear;
		ArrayList<Track> albumTracks;
		ArrayList<ExternalID> albumExternalIDs;
	}
	
	class Track 
	{
		String gnid;
		String trackTitle;
		String artist;
		String language;
		ArrayList<ExternalID> TrackExternalIDs;
	}
	
	class ExternalID 
	{
		String exID;
		String source;
	}
	
	public GNParseBundleXML(String bundleXmlResponse) 
	{
		this.responseXML = bundleXmlResponse;
	}
	
	public GNBundleData parse()
	{
		// A new object on each call keeps values from an earlier parse out of this one.
		bundleData = new GNBundleData();
		
		Node topNode = GNDOM.parseDOM( responseXML );
		if ( topNode == null ) // unable to parse xml response
		{
			String errorMessage = "webservices xml can't be parsed";

			bundleData.ErrCode = GNResult.WSInvalidDataFormatFailure;
			bundleData.ErrMessage = errorMessage;
		}
		else
		{
			parseResponses( topNode );
		}
		
		return bundleData;
	}

	protected void parseResponses( Node topNode )
	{
		//parse album search response
		parseAlbumSearchResponses( topNode );
	}

	private void parseAlbumSearchResponses(Node topNode) {
		
		 ArrayList<GNSearchResponse> responseList = new ArrayList<GNSearchResponse> (  );
		 
		 ArrayList<Node>  albumNodes = GNDOM.childNodesNamed(topNode, "ALBUM" );
		 // Every album writes the same bundleData fields and replaces its lists, so with several
		 // ALBUM nodes the last one's values remain.
		 for ( Node albumNode : albumNodes)
		 {
			 parseAlbum( albumNode, responseList);
		 }
		
	}
	
	// Reads the album's GNID, language, artist, title, tracks and external IDs into bundleData
	private void parseAlbum(Node albumNode, ArrayList<GNSearchResponse> responseList) {
		
		String gnid = GNDOM.singleChildNodeValue( albumNode, "GNID" );
		
		// The language comes from the LANG attribute of PACKAGE_LANG, not from element text.
		Node langNode = GNDOM.singleChildNodeNamed( albumNode, "PACKAGE_LANG" );
		String language = GNDOM.attributeValue(langNode, "LANG");
		
		String albumArtist = parseArtist( albumNode );
		String albumTitle  = parseAlbumTitle( albumNode );
		
		bundleData.albumArtist = albumArtist;
		bundleData.albumTitle = albumTitle;
		bundleData.language = language;
		bundleData.gnid = gnid;
		
		ArrayList<Node> trackNodes = GNDOM.childNodesNamed( albumNode, "TRACK" );
		
		bundleData.albumTracks = new ArrayList<Track>();
		
		for(int index = 0 ; index < trackNodes.size(); index++){
			Track track = parseTrack( trackNodes.get(index) );
			// parseTrack returns null only when something outside its inner try blocks throws, and
			// such tracks are dropped.
			if(track!=null)
				bundleData.albumTracks.add(track);
		}
		
		ArrayList<Node>  externalIdNodes = GNDOM.childNodesNamed( albumNode, "EXTERNAL_ID" );
		
		bundleData.albumExternalIDs = new ArrayList<ExternalID> ();
		for ( int index = 0; index < externalIdNodes.size(); index++)
		{
			ExternalID externalId = parseExternalIDs( externalIdNodes.get(index)
					);
			if(externalId!=null)
				bundleData.albumExternalIDs.add(externalId);
		}
	
	}
	
	private ExternalID parseExternalIDs(Node node) 
	{
		try
		{
			ExternalID externalId = new ExternalID();	
			try{
				// If reading VALUE throws, exID becomes an empty string and SRC is still read.
				externalId.exID =  GNDOM.singleChildNodeValue( node, "VALUE" );
			}
			catch (Exception e) {
				externalId.exID = "";
			}
			
			try
			{
				externalId.source =  GNDOM.singleChildNodeValue( node, "SRC" );
			}
			catch (Exception e) {
				externalId.source = "";
			}
			
			return externalId;
		} 
		catch (Exception e) 
		{
			return null;
		}
	}

	private Track parseTrack( Node trackNode )
	{
		try
		{
			Track track = new Track();
			
			try 
			{
				//track gnid
				track.gnid = GNDOM.singleChildNodeValue( trackNode, "GNID" );
				
			} 
			catch (Exception e) 
			{
				track.gnid = "";
			}
			
			try 
			{
				// The track title reuses the album-title lookup and reads TITLE_OFFICIAL/DISPLAY
				// under the track node.
				track.trackTitle = parseAlbumTitle( trackNode );
			} 
			catch (Exception e) 
			{
				track.trackTitle = "";
			}
			
			ArrayList<Node>  externalIdNodes = GNDOM.childNodesNamed( trackNode, "EXTERNAL_ID" );
			
			track.TrackExternalIDs = new ArrayList<ExternalID> ();
			for ( int index = 0; index < externalIdNodes.size(); index++)
			{
				ExternalID id = parseExternalIDs( externalIdNodes.get(index)
						);
				if(id!=null)
					track.TrackExternalIDs.add(id);
			}
			
			try 
			{
					track.artist = parseArtist( trackNode );
			} 
			catch (Exception e) 
			{
				track.artist = "";
			}
			
			return track;
			
		} 
		catch (Exception e) 
		{
			return null;
		}
	}

	private String parseAlbumTitle( Node node )
	{
		try
		{
		// The title path is TITLE_OFFICIAL then DISPLAY, and any exception on the way yields "".
		Node titleNode = GNDOM.singleChildNodeNamed( node, "TITLE_OFFICIAL");
		String title  = GNDOM.singleChildNodeValue( titleNode, "DISPLAY" );
		return title;
		}
		catch (Exception e) 
		{
			return "";
		}

	}
	
	private String parseArtist( Node node )
	{
		try
		{
			// The name path is ARTIST, then NAME_OFFICIAL, then DISPLAY, and any exception yields
			// "".
			Node artistsNode = GNDOM.singleChildNodeNamed( node, "ARTIST" );
			Node artistNode = GNDOM.singleChildNodeNamed( artistsNode, "NAME_OFFICIAL" );
			String name = GNDOM.singleChildNodeValue( artistNode, "DISPLAY" );
			return name;	
		}
		catch (Exception e) 
		{
			return "";
		}

	}	
}
