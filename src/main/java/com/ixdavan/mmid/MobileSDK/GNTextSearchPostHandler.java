/*
 * Builds an artist/album/track text search query from config values, then turns the XML reply into
 * one GNSearchResponse per TRACK element and stores them on the shared result. The query step,
 * formatXML, also resets the coverArtPost flag, and parseResponses uses that flag to choose
 * between the inherited cover art parser and this class's album parser. The album parser checks
 * the reply status, records it in the status field, then walks each ALBUM node. For each album it
 * collects album-level values once and hands them to parseTrack for each TRACK node, and
 * parseTrack falls back to those album values wherever the track has none of its own.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Text search handler that reuses the cover art handler's query plumbing and result object, and
 * replaces only query building and album reply parsing.
 */
class GNTextSearchPostHandler extends GNAlbumCoverArtPostHandler {

	/**
	 * The artist name to search for.
	 */
	private String artist;
	
	/**
	 * The album name to search for.
	 */
	private String album;
	
	/**
	 * The track name to search for.
	 */
	private String track;
	
	/**
	 * Selects which parser parseResponses runs; formatXML sets it to false each time a query is
	 * built.
	 */
	private boolean coverArtPost;
	
	/**
	 * Status string of the last reply that was neither NO_MATCH nor ERROR; parseTrack copies it
	 * into every response it builds.
	 */
	private String status;
	
	/**
	 * The three search strings are stored unchanged, null included, and are read only when
	 * formatXML builds the query.
	 */
	GNTextSearchPostHandler(
			GNConfig inConfig,
			GNSearchResultReady inHandler,
			GNSearchResult inResult,
			FPXCallback inFPXCallback,
			String inArtist,
			String inAlbum,
			String inTrack)
	{
		super(inConfig, inHandler, inResult, inFPXCallback);
		artist = inArtist;
		album = inAlbum;
		track = inTrack;
	}
	
	/***
	 * Formats the XML query for album search.
	 * @return The xml query.
	 */
	@Override
	public String formatXML()
	{
		
		// Config is read afresh on every call, so property changes made between searches apply to
		// the next query built.
		String clientID = config.getProperty("clientId");
		String userID = config.getProtectedProperty("userId");
		String lang = config.getProperty("content.lang");
		String version = config.getProperty("version");
		String country = config.getProperty("content.country");
		GNAssert.Assert( result != null, "result is null");
		boolean includeCoverArt = config.getBooleanProperty("content.coverArt");
		String sizePreference = config.getProperty("content.coverart.sizepreference");
		boolean genreCoverArt = config.getBooleanProperty("content.coverart.genrecoverart");
		boolean artistBiography = false;
		boolean review = false;
		boolean artistImage = false;
		String preferredSource = config.getProperty("content.link.preferredsource");
		String genreLevel = config.getProperty("content.genre.level");
		
		// Biography, review and artist image requests are fixed to false here, whatever the config holds.
		GNAlbumSearchQuery albumSearchQuery = new GNAlbumSearchQuery(artist, album, track, includeCoverArt, sizePreference, genreCoverArt, true, artistBiography, review, artistImage, preferredSource, genreLevel);
		// Reset so that the reply to this query is parsed as an album search rather than as cover
		// art.
		coverArtPost = false;
		return GNQuery.formatAuthQuery(clientID, userID, version, lang, albumSearchQuery, country);
	}
	
	/**
	 * Parses the response to the query.
	 * @param xmlDoc
	 */
	@Override
	protected void parseResponses(Node xmlDoc)
	{		
        // Cover art replies keep the parent's parsing, and only the no-match status code is
        // translated.
        if (coverArtPost == true)
        {
              super.parseAlbumCoverArtResponses(xmlDoc);
              // a cover art no-match is reported as a no-match (9002)
              if (result.isFingerprintSearchNoMatchStatus())
                    result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);
        }
        else
        {
        	parseAlbumSearchResponses(xmlDoc);
        }		
	}

	private void parseAlbumSearchResponses(Node rootNode) 
	{	
		// this is the input to DOM
		//    <RESPONSES COUNT="1">
		// or
		//    <RESPONSES STATUS="NO_MATCH" COUNT="00">
		// or
		//    <RESPONSES STATUS="ERROR"
		Object[] results = GNDOM.parseResponse( rootNode );  
		// The casts rely on parseResponse returning status, message and the RESPONSES node at
		// indexes 0, 1 and 2.
		String status = (String)results[0];
		String statusMsg = (String)results[1];
		Node responsesNode = (Node)results[2];
		
		// On NO_MATCH or ERROR this method returns before setResponses, so no responses are stored
		// here.
		if ( status.equals( "NO_MATCH" ) )
		{
			result.setStatusCode( GNResult.WSTextSearchNoMatchStatus );
			return;
		}
		else if ( status.equals( "ERROR" ) )
		{
			// <RESPONSES STATUS="ERROR"
			result.setErrMessage( "webservices error: " + statusMsg );
			result.setErrCode( GNResult.WSFailure );
			return;
		}
		// Must be stored before any ALBUM is parsed, because parseTrack reads this field for every
		// response.
		this.status = status;		
		
		ArrayList<GNSearchResponse> responseList = new ArrayList<GNSearchResponse>();
		// Responses are flattened in document order: two albums with 3 and 1 tracks give 4
		// responses, and getBestResponse then returns the first track of the first album.
		ArrayList<Node> albumNodes = GNDOM.childNodesNamed( responsesNode, "ALBUM" );
		for ( Node albumNode : albumNodes )
		{
			parseAlbum( albumNode, responseList );
		}
		
		GNSearchResponse[] responses = responseList.toArray( new GNSearchResponse[responseList.size()] );
		result.setResponses( responses );			
	}
	
	private void parseAlbum(Node albumNode, ArrayList<GNSearchResponse> responseList )
	{
		// Required album values come from singleChildNodeValue, while optional ones such as
		// PKG_LANG and DATE use optionalSingleChildNodeValue.
		String albumId = GNDOM.singleChildNodeValue( albumNode, "GN_ID" );
		String albumArtist = GNDOM.singleChildNodeValue( albumNode, "ARTIST" );
		String language = GNDOM.optionalSingleChildNodeValue( albumNode, "PKG_LANG");	
		GNDescriptor[] albumGenre = parseGenre( albumNode );
		GNDescriptor[] albumOrigin = parseOrigin( albumNode );
		GNDescriptor[] albumEra = parseEra( albumNode );
		GNDescriptor[] albumArtistType = parseArtistType( albumNode );
		String albumArtistYomi = null;
		String albumArtistBetsumei = null;
		// A later phonetic node with the same DATASOURCE overwrites an earlier one, and nodes with
		// any other DATASOURCE are ignored.
		ArrayList<Node> phoneticNodes = GNDOM.childNodesNamed( albumNode, "ARTIST_PHONETIC" );
		for ( Node phoneticNode : phoneticNodes )
		{
			String dataSource = GNDOM.attributeValue( phoneticNode, "DATASOURCE" );
			if ( dataSource.equals( "aim-yomi" ) ) albumArtistYomi = GNDOM.getNodeValue( phoneticNode );
			else if ( dataSource.equals( "aim-betsumei" ) ) albumArtistBetsumei = GNDOM.getNodeValue( phoneticNode );
		}
		
		String albumTitle = GNDOM.singleChildNodeValue( albumNode, "TITLE" );
		String albumTitleYomi = null;  // optional
		// As with the artist, the last aim-yomi title node wins; if there is none, the yomi stays
		// null.
		phoneticNodes = GNDOM.childNodesNamed( albumNode, "TITLE_PHONETIC" );
		for ( Node phoneticNode : phoneticNodes )
		{
			if ( GNDOM.attributeValue( phoneticNode, "DATASOURCE" ).equals( "aim-yomi" ) ) 
				albumTitleYomi = GNDOM.getNodeValue( phoneticNode );
		}
		String albumReviewUrl = null;
		String albumArtistBiographyUrl = null;
		String artistImageUrl = null;
		// Unlike the phonetic loops, the null checks keep the first URL of each TYPE, so repeated
		// REVIEW entries after the first are ignored.
		ArrayList<Node> urlNodes = GNDOM.childNodesNamed( albumNode, "URL" );
		for ( Node urlNode : urlNodes )
		{
			String type = GNDOM.attributeValue( urlNode, "TYPE" );
			if ( type.equals( "REVIEW" ) && albumReviewUrl == null ) albumReviewUrl = GNDOM.getNodeValue( urlNode );
			else if ( type.equals( "ARTIST_BIOGRAPHY" ) && albumArtistBiographyUrl == null ) albumArtistBiographyUrl = GNDOM.getNodeValue( urlNode );
			else if ( type.equals( "ARTIST_IMAGE" ) && artistImageUrl == null ) artistImageUrl = GNDOM.getNodeValue( urlNode );
		}
		String albumTrackCount = GNDOM.singleChildNodeValue( albumNode, "TRACK_COUNT" );
		String albumGenreString = null;
		String albumGenreNum = null;
		
		// Genres are already sorted by ORD, so the lowest-ordered one supplies the string and id;
		// an album without GENRE leaves both null.
		if(albumGenre.length > 0)
		{
 			albumGenreString = albumGenre[0].getData();
			albumGenreNum = albumGenre[0].getId();
		}
		String albumReleaseYear = GNDOM.optionalSingleChildNodeValue( albumNode, "DATE" );
		GNLinkData[] albumLinkData = GNLinkData.parseLinkData(albumNode);
		// An album with no TRACK children adds nothing to the response list.
		ArrayList<Node> trackNodes = GNDOM.childNodesNamed( albumNode, "TRACK" );
		for ( Node trackNode : trackNodes )
		{
			parseTrack( trackNode, responseList, albumId, albumArtist, albumArtistYomi, albumArtistBetsumei, albumTitle, albumTitleYomi, 
					    albumReleaseYear, albumGenreString, albumGenreNum,
					    albumLinkData, albumTrackCount, albumReviewUrl, 
					    albumArtistBiographyUrl, artistImageUrl,
					    albumGenre, albumOrigin, albumEra, albumArtistType, language);
		}
	}
	
	private void parseTrack( Node trackNode, ArrayList<GNSearchResponse> responseList, 
			String albumId, String albumArtist, String albumArtistYomi, String albumArtistBetsumei, 
			String albumTitle, String albumTitleYomi, 
			String albumReleaseYear, String albumGenreString, String albumGenreNum,
			GNLinkData[] albumLinkData, String albumTrackCount, String albumReviewUrl,
			String albumArtistBiographyUrl, String artistImageUrl,
			GNDescriptor[] albumGenre, GNDescriptor[] albumOrigin, GNDescriptor[] albumEra, GNDescriptor[] albumArtistType, String language) 
	{
		// Kept as a string; GNSearchResponse.getTrackNumber later converts it with
		// Integer.valueOf.
		String trackNumber = GNDOM.singleChildNodeValue( trackNode, "TRACK_NUM" );
		String trackTitle = GNDOM.singleChildNodeValue(trackNode, "TITLE" );
		String trackId = GNDOM.singleChildNodeValue( trackNode, "GN_ID" );
		GNDescriptor[] trackGenre = parseGenre( trackNode );
		GNDescriptor[] mood = parseMood(trackNode);
		GNDescriptor[] tempo = parseTempo(trackNode);
		GNDescriptor[] trackOrigin = parseOrigin(trackNode);
		
		// copy origin if track doesn't have any
		if(trackOrigin.length == 0 || trackOrigin == null){
			// The track then shares the album's array object rather than holding a copy; era and
			// artist type below fall back the same way.
			trackOrigin = albumOrigin;
		}
		
		GNDescriptor[] trackEra = parseEra(trackNode);
		// copy era if track doesn't have any
		if(trackEra.length == 0 || trackEra == null){
			trackEra = albumEra;
		}
		
		GNDescriptor[] trackArtistType = parseArtistType( trackNode );
		// copy artist type if track doesn't have any
		if(trackArtistType.length == 0 || trackArtistType == null){
			trackArtistType = albumArtistType;
		}
		
		String trackTitleYomi = null;  // optional
		ArrayList<Node> nodes = GNDOM.childNodesNamed( trackNode, "TITLE_PHONETIC" );
		for ( Node phoneticNode : nodes )
		{
			if ( GNDOM.attributeValue( phoneticNode, "DATASOURCE" ).equals( "aim-yomi" ) ) 
				trackTitleYomi = GNDOM.getNodeValue( phoneticNode );
		}
		
		// if artists are present for track handle that. otherwise copy album
		// artist, yomi and betsumei as these are album values
		// Use case: Compilation album
		String trackArtist = GNDOM.optionalSingleChildNodeValue( trackNode, "ARTIST" );
		String trackArtistYomi = null;
		String trackArtistBetsumei = null;
		// Phonetic artist names are read from the track only when it has its own ARTIST; otherwise
		// the album artist name is used.
		if ( trackArtist != null )
		{
			ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed( trackNode, "ARTIST_PHONETIC" );
			for ( Node artistPhoneticNode : artistPhoneticNodes )
			{
				String dataSource = GNDOM.attributeValue( artistPhoneticNode, "DATASOURCE" );
				if ( dataSource.equals( "aim-yomi" ) ) trackArtistYomi = GNDOM.getNodeValue( artistPhoneticNode );
				else if ( dataSource.equals( "aim-betsumei" ) ) trackArtistBetsumei = GNDOM.getNodeValue( artistPhoneticNode );
			}
		}
		else
		{
			trackArtist = albumArtist;
		}		
		// handle Yomi and Betsumei as independent of artist
		if ( trackArtistYomi == null )
		{
			trackArtistYomi = albumArtistYomi;
		}
		// For example, a track ARTIST with only an aim-yomi node keeps its own yomi and takes the
		// album's betsumei.
		if ( trackArtistBetsumei == null )
		{
			trackArtistBetsumei = albumArtistBetsumei;
		}
		
		// the first track-level URL of each type replaces the album-level one
		String trackArtistBiographyUrl = null;
		String trackArtistImageUrl = null;
		ArrayList<Node> urlNodes = GNDOM.childNodesNamed( trackNode, "URL" );
		for ( Node urlNode : urlNodes )
		{
			String type = GNDOM.attributeValue( urlNode, "TYPE" );
			if ( type.equals( "ARTIST_BIOGRAPHY" ) && trackArtistBiographyUrl == null ) 
			{
				// This overwrites only this call's parameter copy, so the next track again starts
				// from the album URL that parseAlbum passes; the review URL has no track-level
				// override.
				trackArtistBiographyUrl = albumArtistBiographyUrl = GNDOM.getNodeValue( urlNode );
			}
			else if ( type.equals( "ARTIST_IMAGE" ) && trackArtistImageUrl == null ) 
			{
				trackArtistImageUrl = artistImageUrl = GNDOM.getNodeValue( urlNode );
			}
		}
		
		// A text search supplies no playback timing, so both stay null and the response's timing
		// getters report them as unavailable.
		String songPosition = null;
		String trackDuration = null;
		
		GNLinkData[] trackLinkData = GNLinkData.parseLinkData(trackNode);
		
		// The constructor asserts a non-null track title; cover art and the twelve-tone data are
		// passed as null, and partial is always true here.
		responseList.add( new GNSearchResponse( status, albumTitle, albumTitleYomi, albumArtist, 
				albumArtistYomi, albumArtistBetsumei, trackArtist, trackArtistYomi, trackArtistBetsumei, 
				trackTitle, trackId, 
				trackTitleYomi, null, albumId, albumReleaseYear, albumLinkData, 
				trackLinkData, albumTrackCount, trackNumber,
				songPosition, trackDuration, albumReviewUrl, albumArtistBiographyUrl, artistImageUrl,
				trackGenre, albumGenre,
				mood, tempo, trackOrigin, albumOrigin,trackEra, albumEra, trackArtistType,
				albumArtistType, null, true, language));

	}

	// genres are sorted by their ORD attribute
	private GNDescriptor[] parseGenre( Node node )
	{
		// Only GENRE is ordered: its ORD attribute becomes the descriptor's second argument, which
		// GNDescriptorComparator sorts on.
		ArrayList<Node> genreNodes = GNDOM.childNodesNamed( node, "GENRE" );
		ArrayList<GNDescriptor> genres = new ArrayList<GNDescriptor>( genreNodes.size() );
		for ( Node genreNode : genreNodes )
		{
			String id = GNDOM.attributeValue( genreNode, "ID" );
			String value = GNDOM.getNodeValue( genreNode );
			String ord = GNDOM.attributeValue( genreNode, "ORD" );
			genres.add( new GNDescriptor( id, ord, value ) );
		}
		if ( genres.size() > 0 )
			Collections.sort( genres, new GNDescriptorComparator() );
		return genres.toArray( new GNDescriptor[genres.size()] );
	}

	/**
	 * Mood, tempo, origin, era and artist type pass null for the order, so their descriptors keep
	 * document order.
	 */
	private GNDescriptor[] parseMood( Node node )
	{
		ArrayList<Node> moodNodes = GNDOM.childNodesNamed( node, "MOOD" );
		ArrayList<GNDescriptor> moods = new ArrayList<GNDescriptor>( moodNodes.size() );
		for ( Node moodNode : moodNodes )
		{
			String id = GNDOM.attributeValue( moodNode, "ID" );
			String value = GNDOM.getNodeValue( moodNode );
			moods.add( new GNDescriptor( id, null, value ) );
		}
		return moods.toArray( new GNDescriptor[moods.size()] );
	}

	private GNDescriptor[] parseTempo( Node node )
	{
		ArrayList<Node> tempoNodes = GNDOM.childNodesNamed( node, "TEMPO" );
		ArrayList<GNDescriptor> tempos = new ArrayList<GNDescriptor>( tempoNodes.size() );
		for ( Node tempoNode : tempoNodes )
		{
			String id = GNDOM.attributeValue( tempoNode, "ID" );
			String value = GNDOM.getNodeValue( tempoNode );
			tempos.add( new GNDescriptor( id, null, value ) );
		}
		return tempos.toArray( new GNDescriptor[tempos.size()] );
	}

	private GNDescriptor[] parseOrigin( Node node )
	{
		// Origin descriptors come from ARTIST_ORIGIN children, at album level and at track level
		// alike.
		ArrayList<Node> originNodes = GNDOM.childNodesNamed( node, "ARTIST_ORIGIN" );
		ArrayList<GNDescriptor> origins = new ArrayList<GNDescriptor>( originNodes.size() );
		for ( Node originNode : originNodes )
		{
			String id = GNDOM.attributeValue( originNode, "ID" );
			String value = GNDOM.getNodeValue( originNode );
			origins.add( new GNDescriptor( id, null, value ) );
		}
		return origins.toArray( new GNDescriptor[origins.size()] );
	}

	private GNDescriptor[] parseEra( Node node )
	{
		// Era descriptors come from ARTIST_ERA children; an empty result makes parseTrack fall
		// back to the album's era.
		ArrayList<Node> eraNodes = GNDOM.childNodesNamed( node, "ARTIST_ERA" );
		ArrayList<GNDescriptor> eras = new ArrayList<GNDescriptor>( eraNodes.size() );
		for ( Node eraNode : eraNodes )
		{
			String id = GNDOM.attributeValue( eraNode, "ID" );
			String value = GNDOM.getNodeValue( eraNode );
			eras.add( new GNDescriptor( id, null, value ) );
		}
		return eras.toArray( new GNDescriptor[eras.size()] );
	}

	private GNDescriptor[] parseArtistType( Node node )
	{
		// Artist type descriptors come from ARTIST_TYPE children and fall back to the album's
		// array in the same way.
		ArrayList<Node> artistTypeNodes = GNDOM.childNodesNamed( node, "ARTIST_TYPE" );
		ArrayList<GNDescriptor> artistTypes = new ArrayList<GNDescriptor>( artistTypeNodes.size() );
		for ( Node artistTypeNode : artistTypeNodes )
		{
			String id = GNDOM.attributeValue( artistTypeNode, "ID" );
			String value = GNDOM.getNodeValue( artistTypeNode );
			artistTypes.add( new GNDescriptor( id, null, value ) );
		}
		return artistTypes.toArray( new GNDescriptor[artistTypes.size()] );
	}

}
