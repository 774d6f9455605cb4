/*
 * Builds a fingerprint lookup request from configuration and the fingerprint already stored in a
 * shared GNSearchResult, sends it with a blocking web-service post, and turns the reply into
 * GNSearchResponse objects. formatXML must run first, and it requires the result to already hold
 * fingerprint data; its output is the xml that doPost sends. doPost passes this handler to
 * FpxWebService so the reply can come back through postResult. postResult maps the HTTP status to
 * error codes or parses the body, and parseAlbumCoverArtResponses builds one response per ALBUM
 * node. Every outcome, error or success, is written into the same result object supplied at
 * construction.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Builds the album cover art fingerprint query and handles its response.
 */

class GNAlbumCoverArtPostHandler implements GNPostHandler {

	/**
	 * Supplies the request properties and is read again during parsing for the cover art and
	 * single-best-match flags.
	 */
	protected GNConfig config;
	/**
	 * Raw response body from the last postResult call; null until a reply arrives.
	 */
	protected String resultData;
	/**
	 * Last HTTP status seen; -1 means no reply has been recorded yet.
	 */
	protected int httpStatusCode;
	protected GNSearchResultReady resultReady;
	/**
	 * Shared output object: it carries the fingerprint in and receives error codes, status codes
	 * or the parsed responses.
	 */
	protected GNSearchResult result;
	private FPXCallback callback;

	/**
	 * Starts with no response data and a status of -1, so getResultData returns null until
	 * postResult runs.
	 */
	GNAlbumCoverArtPostHandler(GNConfig config, GNSearchResultReady resultReady, GNSearchResult result, FPXCallback callback) {
		this.config = config;
		this.resultData = null;
		this.httpStatusCode = -1;
		this.resultReady = resultReady;
		this.result = result;
		this.callback = callback;
	}

	/**
	 * Returns the body stored by postResult, whatever its HTTP status, or null before any reply.
	 */
	String getResultData() {
		return resultData;
	}


	// the XML request that is used for album cover art lookup
	public String formatXML() {
		String clientId = config.getProperty("clientId");
		String userId = config.getProtectedProperty("userId");
		String language = config.getProperty("content.lang");
		String version = config.getProperty("version");
		String country = config.getProperty("content.country");
		// The locale id is simply the content language, while the country is passed to
		// formatAuthQuery as a separate argument.
		String localeId = language;
				
		// Precondition: the result must already carry fingerprint text before the request can be
		// built.
		GNAssert.Assert(result != null, "result is null");
		GNAssert.Assert(result.getFingerprintData() != null, "fingerprint XML is null");

		String fingerprintData = result.getFingerprintData();

		GNFingerprintQueryElement fp ;
		// Chooses the query element by a substring test on the fingerprint text: if the text
		// contains the fixed marker it becomes a stream element and isStreaming is set, otherwise
		// a file element.
		boolean isStreaming = false;
	
		// set file and stream
		if (fingerprintData.indexOf("Philips") == -1) {
			fp = new GNMIDFileFingerprintQueryElement(fingerprintData);		
		}
		else {
			fp = new GNMIDStreamFingerprintQueryElement(fingerprintData);
			isStreaming = true;
		}
		
		// get any extended data from the config
		boolean biographyNeeded = config.getBooleanProperty("Content.contributor.biography");
		boolean reviewNeeded = config.getBooleanProperty("Content.review");
		boolean imageNeeded = config.getBooleanProperty("Content.contributor.images");
		boolean coverartNeeded = config.getBooleanProperty("content.coverArt");
		String coverartSize = config.getProperty("content.coverart.sizepreference");
		String coverartSrc = config.getProperty("content.link.preferredsource");
		String moodData = config.getProperty("content.mood.level");
		String genreData = config.getProperty("content.genre.level");
		String tempoData = config.getProperty("content.tempo.level");
		String originData = config.getProperty("content.origin.level");
		String eraData = config.getProperty("content.era.level");
		String artistTypeData = config.getProperty("content.artisttype.level");
		boolean moodSupport= config.getBooleanProperty("content.mood");
		boolean tempoSupport= config.getBooleanProperty("content.tempo");
		boolean originSupport= config.getBooleanProperty("content.origin");
		boolean eraSupport= config.getBooleanProperty("content.era");
		boolean artisttypeSupport= config.getBooleanProperty("content.artisttype");
		boolean genCoverartSupport = config.getBooleanProperty("content.coverart.genrecoverart");
		boolean twelveToneSupport = config.getBooleanProperty("content.link.twelvetonesmfmf");
		boolean singleBestMatch = config.getBooleanProperty("content.musicid.querypreference.singlebestmatch");
		// All flags and levels go to GNAlbumCoverFingerprintQuery by position, so the argument
		// order must match its constructor; the literal true fills a fixed slot between the genre
		// cover art flag and the biography flag.
		return GNQuery.formatAuthQuery(clientId, userId, version, localeId,
											new GNAlbumCoverFingerprintQuery(fp, coverartNeeded, coverartSize, genCoverartSupport, 
											true, biographyNeeded, reviewNeeded, imageNeeded, isStreaming, coverartSrc, genreData, 
											moodData, tempoData, singleBestMatch, moodSupport, tempoSupport, originSupport, 
											eraSupport, artisttypeSupport, twelveToneSupport, originData, eraData, artistTypeData), country);
	}

	/**
	 * Sends the request synchronously. A timer is armed with the value 60 before the post and
	 * cancelled once webservicesBlockingPost returns; there is no finally block, so the cancel
	 * runs only on a normal return.
	 */
	public void doPost(String xml) {

		FpxWebService inline = new FpxWebService(xml, true, config, this, callback);
		inline.setTimerAndWebservicesBlockingPost(60);
		inline.webservicesBlockingPost();
		inline.cancelTimer();
	}

	/**
	 * The raw body is stored before the status is checked, so getResultData returns it even on
	 * failure. Only status 200 leads to parsing. For example, 404 sets WSFailure with the message
	 * "webservices http status: 404 : " followed by the xml argument.
	 */
	public void postResult(String resultData, int httpStatusCode, String xml) {
		this.resultData = resultData;
		this.httpStatusCode = httpStatusCode;

		if (this.httpStatusCode == 408) {
			result.setErrCode(GNResult.WSNetworkFailure);
			result.setErrMessage("webservices http status: " + httpStatusCode + " : " + xml);
		} else if (this.httpStatusCode == 500) {
			// A 500 reply gets a fixed numeric code, and the xml argument alone becomes the
			// message, without the status prefix.
			result.setErrCode(5004);
			result.setErrMessage(xml);
		} else if (this.httpStatusCode != 200) {
			result.setErrCode(GNResult.WSFailure);
			result.setErrMessage("webservices http status: " + httpStatusCode + " : " + xml);
		}
		else {
			GNAssert.Assert(resultData != null, "resultData is null");
    		Node responsesNode = GNDOM.parseDOM(this.resultData);
			// A body that parses to no DOM node is reported as a format failure instead of being
			// passed on.
			if (responsesNode == null) {
				result.setErrCode(GNResult.WSInvalidDataFormatFailure);
				result.setErrMessage("webservices xml can't be parsed");
			} else {
				parseResponses(responsesNode);
			}
		}
	}

	/**
	 * Subclasses can override this hook to parse the response differently; here it just delegates.
	 */
	protected void parseResponses(Node responsesNode) {
		parseAlbumCoverArtResponses(responsesNode);
	}

	protected void parseAlbumCoverArtResponses(Node responsesNode) {
		// get status, error text and payload node from the RESPONSES tree
		Object[] responseSpecifics = GNDOM.parseResponse(responsesNode);
		// parseResponse returns its results by position: status text, error text, then the node
		// holding the album children.
		String status = (String) responseSpecifics[0];
		String responseError = (String) responseSpecifics[1];
		Node albumNodes = (Node) responseSpecifics[2];

		// Any status other than NO_MATCH or ERROR falls through to album parsing. In both
		// early-return cases setResponses is never called.
		if (status.equals("NO_MATCH")) {
			// no match: flag the result and return
			result.setStatusCode(GNResult.WSFingerprintSearchNoMatchStatus);
			return;
		} else if (status.equals("ERROR")) {
			result.setErrMessage("webservices error: " + responseError);
			result.setErrCode(GNResult.WSFailure);
			return;
		}

		// create an ArrayList to store each Response
		ArrayList<GNSearchResponse> responseArray = new ArrayList<GNSearchResponse>();
				
		// If the payload has no ALBUM children, an empty array is still set as the responses.
		Iterator<Node> albumIt = GNDOM.childNodesNamed(albumNodes,
				"ALBUM").iterator();
		
		// each ALBUM node becomes one Response
		while (albumIt.hasNext()) {
			// save the gnID, artist and genres
			Node albumNode = albumIt.next();
			String albumIdValue = null;
			String albumArtistYomi = null;
			String albumArtistBetsumei = null;
		
			// GN_ID, ARTIST, TITLE and TRACK_COUNT are read with the single-child lookup, while
			// PKG_LANG and DATE use the optional variant.
			albumIdValue = GNDOM.singleChildNodeValue(albumNode,
							"GN_ID");
			String albumArtist = GNDOM.singleChildNodeValue(albumNode,
								"ARTIST");
			GNDescriptor[] albumGenres = parseGenre(albumNode);
			String pkgLang = GNDOM.optionalSingleChildNodeValue(albumNode,"PKG_LANG");
			//parse album ORIGINs, ERAs if available
			GNDescriptor[] albumOrigin = parseOrigin(albumNode);
			GNDescriptor[] albumEra = parseEra(albumNode);
			GNDescriptor[] albumArtistType = parseArtistType(albumNode);
									
			//parse album artist phonetics if available
			ArrayList<Node> albumArtistPhoneticList = GNDOM.childNodesNamed(
					albumNode,
					"ARTIST_PHONETIC");
			Iterator<Node> albumArtistPhoneticIt = albumArtistPhoneticList
					.iterator();
			
			// When several phonetic nodes share a DATASOURCE, the last one wins; other datasource
			// values are ignored.
			while (albumArtistPhoneticIt.hasNext()){
				Node albumArtistPhoneticNode = albumArtistPhoneticIt
									.next();
				String datasource = GNDOM.attributeValue(albumArtistPhoneticNode,
										"DATASOURCE");
						if(datasource.equals("aim-yomi"))
							albumArtistYomi = GNDOM.getNodeValue(albumArtistPhoneticNode);
						else if(datasource.equals("aim-betsumei")) 
							albumArtistBetsumei = GNDOM.getNodeValue(albumArtistPhoneticNode);
					}
							
			
			String albumPresentationReview = null;
			String albumArtistPresentationBiography = null;
			String albumArtistPresentationImage = null;
			ArrayList<Node> albumArtistPresentationList = GNDOM.childNodesNamed(
					albumNode, "URL");
			Iterator<Node> albumArtistPresentationIt = albumArtistPresentationList
					.iterator();
			

			
			// For REVIEW, ARTIST_BIOGRAPHY and ARTIST_IMAGE the first URL of each type is kept.
			// With two REVIEW URLs, for example, the second is skipped because the variable is no
			// longer null.
			while (albumArtistPresentationIt.hasNext()) {

				Node albumArtistPresentationNode = albumArtistPresentationIt
						.next();
				String urlType = GNDOM.attributeValue(
						albumArtistPresentationNode, "TYPE");
				if (urlType.equals("REVIEW")) {
					if (albumPresentationReview == null) {
						albumPresentationReview = GNDOM
								.getNodeValue(albumArtistPresentationNode);
					}
				} else if (urlType.equals("ARTIST_BIOGRAPHY")) {
					if (albumArtistPresentationBiography == null) {
						albumArtistPresentationBiography = GNDOM
								.getNodeValue(albumArtistPresentationNode);
					}
				} else if (urlType.equals("ARTIST_IMAGE")) {
					if (albumArtistPresentationImage == null) {
						albumArtistPresentationImage = GNDOM
								.getNodeValue(albumArtistPresentationNode);
					}
				}
			}

			// parse the cover art URL if requested; the last matching one is kept
			boolean coverArtRequested = config.getBooleanProperty("content.coverArt"); 
			String currentCoverArtUrl = null;
			GNCoverArt albumCoverArt = null;
			if(coverArtRequested){
				// Walks the same album URL list again, this time looking only for the cover art
				// types.
				Iterator<Node> imageUrlNodesIt = albumArtistPresentationList.iterator();
				while (imageUrlNodesIt.hasNext()) {
					Node imageUrlNode = imageUrlNodesIt
							.next();
					currentCoverArtUrl = GNDOM.getNodeValue(imageUrlNode);
					String imageType = GNDOM
							.attributeValue(imageUrlNode, "TYPE");
					if(imageType.equals("GENRE_COVERART") || imageType.equals("COVERART")) {
						albumCoverArt = new GNCoverArt(currentCoverArtUrl); 
					}
				}
			}

		
			
			String albumDisplayName = GNDOM.singleChildNodeValue(albumNode,
					"TITLE");
			//parse album yomi if available
			String albumDisplayNameYomi = null;
			ArrayList<Node> albumTitlePhoneticList = GNDOM.childNodesNamed(albumNode,
										"TITLE_PHONETIC");
			Iterator<Node> albumTitlePhoneticIt = albumTitlePhoneticList.iterator();

			// Only the aim-yomi datasource is used for the title; if several match, the last one
			// is kept.
			while(albumTitlePhoneticIt.hasNext()){
				Node albumTitlePhoneticNode = albumTitlePhoneticIt.next();
				if(GNDOM.attributeValue(albumTitlePhoneticNode, "DATASOURCE").equals("aim-yomi"))
					albumDisplayNameYomi	 = GNDOM.getNodeValue(albumTitlePhoneticNode);
			}

			
			// The track count is kept as the string from the document and not converted to a
			// number.
			String albumTrackCount = GNDOM.singleChildNodeValue(albumNode,
				"TRACK_COUNT");
			
			// save the date
			String albumDate = null;
			
			albumDate = GNDOM.optionalSingleChildNodeValue(albumNode,
						"DATE");
				
			
			// parse the link data
			GNLinkData[] albumLinkData = GNLinkData.parseLinkData(albumNode);
			
			// parse the track data
			Node trackNode = GNDOM.singleChildNodeNamed(
					albumNode, "TRACK");
			// Only the single TRACK child of each album is read, so each response describes one
			// matched track.
			String trackNumber = GNDOM.singleChildNodeValue(trackNode,
					"TRACK_NUM");
			String trackDisplayName = GNDOM.singleChildNodeValue(trackNode,
					"TITLE");
			GNDescriptor[] trackGenres = parseGenre(trackNode);
			GNDescriptor[] trackMood = parseMood(trackNode);
			GNDescriptor[] trackTempo = parseTempo(trackNode);			
			
			// Track descriptors fall back to the album's descriptors when the track has none of
			// that kind.
			GNDescriptor[] trackOrigin = parseOrigin(trackNode);
			if((trackOrigin.length == 0) || (trackOrigin == null))
					trackOrigin = albumOrigin;
			
			GNDescriptor[] trackEra = parseEra(trackNode);
			if((trackEra.length == 0) || (trackEra == null))
				trackEra = albumEra;
			
			GNDescriptor[] trackArtistType = parseArtistType(trackNode);
			if((trackArtistType.length == 0) || (trackArtistType == null))
				trackArtistType = albumArtistType;

					
			String trackIdValue = GNDOM.singleChildNodeValue(trackNode,
					"GN_ID");
			
			//track display name parse yomi if available
			String trackDisplayNameYomi = null;
			ArrayList<Node> tracknamePhoneticList = GNDOM.childNodesNamed(trackNode,
											"TITLE_PHONETIC");
			Iterator<Node> tracknamePhoneticIt = tracknamePhoneticList.iterator();

			while(tracknamePhoneticIt.hasNext()){
				Node tracknamePhoneticNode = tracknamePhoneticIt.next();
				if(GNDOM.attributeValue(tracknamePhoneticNode, "DATASOURCE").equals("aim-yomi"))
					trackDisplayNameYomi = GNDOM.getNodeValue(tracknamePhoneticNode);
			}


			String trackPresentationBiography = null;
			String trackPresentationImage = null;			
			// Only the first 12TONESMFMF URL on the track is turned into a GNTwelveToneSMFMF; it
			// stays null if there is none.
			GNTwelveToneSMFMF twelveTone = null;
			ArrayList<Node> trackPresentationList = GNDOM.childNodesNamed(
					trackNode, "URL");
			Iterator<Node> trackPresentationIt = trackPresentationList
					.iterator();

			// track-level biography and image override the album-level ones
			while (trackPresentationIt.hasNext()) {
				
				Node trackPresentationNode = trackPresentationIt
						.next();
				String urlType = GNDOM.attributeValue(
						trackPresentationNode, "TYPE");
				if (urlType.equals("ARTIST_BIOGRAPHY")) {
					if (trackPresentationBiography == null) {
						// The chained assignment writes the track value over the album-level
						// variable. For example, album biography A with track biographies B and C
						// passes B to the response.
						albumArtistPresentationBiography = trackPresentationBiography = GNDOM
								.getNodeValue(trackPresentationNode);
					}
				} else if (urlType.equals("ARTIST_IMAGE")) {
					if (trackPresentationImage == null) {
						albumArtistPresentationImage = trackPresentationImage = GNDOM
								.getNodeValue(trackPresentationNode);
					}
				} else if (urlType.equals("12TONESMFMF")) {
					if (twelveTone == null) {
						twelveTone = new GNTwelveToneSMFMF(GNDOM.getNodeValue(trackPresentationNode));
					}
				}
			}

					

			// parse the optional data provided
			String matchedPosition = GNDOM.optionalSingleChildNodeValue(trackNode,
					"MATCHED_POSITION");

			// MATCHED_POSITION and DURATION stay null when absent and are passed on as strings.
			String trackDuration = GNDOM.optionalSingleChildNodeValue(
					trackNode, "DURATION");

			// track-level artist, falls back to the album artist
			String trackArtist = GNDOM.optionalSingleChildNodeValue(
					trackNode, "ARTIST");
			String trackArtistYomi = null;
			String trackArtistBetsumei = null;
							
			
			// Track artist phonetics are read only when the track has its own ARTIST. Otherwise
			// the album artist name is used and the phonetics fall back below.
			if (trackArtist != null) {
				
				// parse yomi and betsumei for track artists
					ArrayList<Node> trackArtistPhoneticList = GNDOM.childNodesNamed(trackNode,
												"ARTIST_PHONETIC");
					Iterator<Node> trackArtistPhoneticIt = trackArtistPhoneticList.iterator();
					
					while(trackArtistPhoneticIt.hasNext()){
						Node trackArtistPhoneticNode = trackArtistPhoneticIt.next();
						String datasource = GNDOM.attributeValue(trackArtistPhoneticNode, "DATASOURCE");
						if(datasource.equals("aim-yomi"))
							trackArtistYomi = GNDOM.getNodeValue(trackArtistPhoneticNode);
						else if(datasource.equals("aim-betsumei")) 
							trackArtistBetsumei = GNDOM.getNodeValue(trackArtistPhoneticNode);
					}				
				
			} else {
				trackArtist = albumArtist;
			}
			
			// if either yomi or betsumei is not present use album level artist
			if(trackArtistYomi == null){
				trackArtistYomi = albumArtistYomi;
			}
			
			if(trackArtistBetsumei == null){
				trackArtistBetsumei = albumArtistBetsumei;
			}

			if (coverArtRequested && GNDOM.childNodesNamed(albumNode, "DATA").size() != 1) {
			}
			
			// parse the linkdata
			GNLinkData[]  trackLinkData = GNLinkData.parseLinkData(trackNode);
						
			// create the response and store it in the response list
			// Read again for every album; isPartial is always the inverse of the
			// single-best-match setting.
			boolean isSingleBestMatch = config.getBooleanProperty("content.musicid.querypreference.singlebestmatch");
			// Recomputed for every album from the same config key, so all responses in one reply
			// carry the same value.
			boolean isPartial;
			if(!isSingleBestMatch)
				isPartial = true;
			else
				isPartial = false;
			
			
			// The response constructor takes every field by position, so any new field must be
			// added in matching order. The overall status string is copied into each response.
			GNSearchResponse searchResponse = new GNSearchResponse(status, 
																   albumDisplayName,
																   albumDisplayNameYomi, 
																   albumArtist, 
																   albumArtistYomi,
																   albumArtistBetsumei,
																   trackArtist, 
																   trackArtistYomi,
																   trackArtistBetsumei, 
																   trackDisplayName, 
																   trackIdValue,
																   trackDisplayNameYomi,
																   albumCoverArt, 
																   albumIdValue, 
																   albumDate, 
																   albumLinkData, 
																   trackLinkData,
																   albumTrackCount,
																   trackNumber, 
																   matchedPosition, 
																   trackDuration, 
																   albumPresentationReview,
																   albumArtistPresentationBiography, 
																   albumArtistPresentationImage, 
																   trackGenres,
																   albumGenres, 
																   trackMood, 
																   trackTempo,
																   trackOrigin, //track origin
																   albumOrigin, //album origin
																   trackEra, //track era
																   albumEra, //album era
																   trackArtistType, //track type
																   albumArtistType, //album type
																   twelveTone,
																   isPartial,
																   pkgLang);										
			// Responses are kept in document order of the ALBUM nodes.
			responseArray.add(searchResponse);

			
		}
		// convert the response ArrayList into an array of responses
		GNSearchResponse[] responses = responseArray
				.toArray(new GNSearchResponse[responseArray.size()]);

		// set the responses
		result.setResponses(responses);
	}
	
	/**
	 * Genre is the only descriptor kind that reads the ORD attribute and is sorted with
	 * GNDescriptorComparator. The mood, tempo, origin, era and type helpers keep document order
	 * and pass a null order.
	 */
	private GNDescriptor[] parseGenre(Node responseNode) {
		ArrayList<Node> descriptorNodes = null;
		descriptorNodes = GNDOM.childNodesNamed(responseNode,
				"GENRE");
		ArrayList<GNDescriptor> descriptors = new ArrayList<GNDescriptor>(
				descriptorNodes.size());
		// grab the id and the value of each descriptor
		Iterator<Node> descriptorIt = descriptorNodes.iterator();
		while (descriptorIt.hasNext()) {
			Node descriptorNode = descriptorIt
					.next();
			String descriptorId = GNDOM.attributeValue(
					descriptorNode, "ID");
			String descriptorValue = GNDOM.getNodeValue(descriptorNode);
			//Parse genre order if available
			String descriptorOrder = GNDOM.attributeValue(
																descriptorNode, "ORD");
			descriptors.add(new GNDescriptor(descriptorId, descriptorOrder,
					descriptorValue));
		}

		// sort the descriptors with GNDescriptorComparator
		if (descriptors.size() > 0) {
			// Sorting runs only when at least one GENRE child was found; an empty list goes
			// straight to the array conversion.
			Collections.sort(descriptors, new GNDescriptorComparator());
		}

		GNDescriptor[] descriptor_array = descriptors
				.toArray(new GNDescriptor[descriptors.size()]);

		return descriptor_array;
	}

	
	/**
	 * Gathers the ID attribute and text of each MOOD child, with no order value; returns an empty
	 * array when there are none.
	 */
	private GNDescriptor[] parseMood(Node responseNode) {
		ArrayList<Node> descriptorNodes = null;
		descriptorNodes = GNDOM.childNodesNamed(responseNode,
				"MOOD");
		ArrayList<GNDescriptor> descriptors = new ArrayList<GNDescriptor>(
				descriptorNodes.size());
		// grab the id and the value of each descriptor
		Iterator<Node> descriptorIt = descriptorNodes.iterator();
		while (descriptorIt.hasNext()) {
			Node descriptorNode = descriptorIt
					.next();
			String descriptorId = GNDOM.attributeValue(
					descriptorNode, "ID");
			String descriptorValue = GNDOM.getNodeValue(descriptorNode);

			descriptors.add(new GNDescriptor(descriptorId, null,
					descriptorValue));
		}
	
		GNDescriptor[] descriptor_array = descriptors
				.toArray(new GNDescriptor[descriptors.size()]);

		return descriptor_array;
	}
	
	/**
	 * Same pattern as parseMood, but reading TEMPO children.
	 */
	private GNDescriptor[] parseTempo(Node responseNode) {
		ArrayList<Node> descriptorNodes = null;
		descriptorNodes = GNDOM.childNodesNamed(responseNode,
					"TEMPO");
		ArrayList<GNDescriptor> descriptors = new ArrayList<GNDescriptor>(
				descriptorNodes.size());
		// grab the id and the value of each descriptor
		Iterator<Node> descriptorIt = descriptorNodes.iterator();
		while (descriptorIt.hasNext()) {
			Node descriptorNode = descriptorIt
					.next();
			String descriptorId = GNDOM.attributeValue(
					descriptorNode, "ID");
			String descriptorValue = GNDOM.getNodeValue(descriptorNode);

			descriptors.add(new GNDescriptor(descriptorId, null,
					descriptorValue));
		}

		GNDescriptor[] descriptor_array = descriptors
					.toArray(new GNDescriptor[descriptors.size()]);

		return descriptor_array;
	}

	/**
	 * Reads ARTIST_ORIGIN children; an empty result makes the track fall back to the album origin.
	 */
	private GNDescriptor[] parseOrigin(Node responseNode) {
		ArrayList<Node> descriptorNodes = null;
		descriptorNodes = GNDOM.childNodesNamed(responseNode,
				"ARTIST_ORIGIN");
		ArrayList<GNDescriptor> descriptors = new ArrayList<GNDescriptor>(
				descriptorNodes.size());
		// grab the id and the value of each descriptor
		Iterator<Node> descriptorIt = descriptorNodes.iterator();
		while (descriptorIt.hasNext()) {
			Node descriptorNode = descriptorIt
					.next();
			String descriptorId = GNDOM.attributeValue(
					descriptorNode, "ID");
			String descriptorValue = GNDOM.getNodeValue(descriptorNode);
			descriptors.add(new GNDescriptor(descriptorId, null,
					descriptorValue));
		}

		GNDescriptor[] descriptor_array = descriptors
				.toArray(new GNDescriptor[descriptors.size()]);
		
		return descriptor_array;
	}

	/**
	 * Reads ARTIST_ERA children; an empty result makes the track fall back to the album era.
	 */
	private GNDescriptor[] parseEra(Node responseNode) {
		ArrayList<Node> descriptorNodes = null;
		descriptorNodes = GNDOM.childNodesNamed(responseNode,
				"ARTIST_ERA");
		ArrayList<GNDescriptor> descriptors = new ArrayList<GNDescriptor>(
				descriptorNodes.size());
		// grab the id and the value of each descriptor
		Iterator<Node> descriptorIt = descriptorNodes.iterator();
		while (descriptorIt.hasNext()) {
			Node descriptorNode = descriptorIt
					.next();
			String descriptorId = GNDOM.attributeValue(
					descriptorNode, "ID");
			String descriptorValue = GNDOM.getNodeValue(descriptorNode);
			descriptors.add(new GNDescriptor(descriptorId, null,
					descriptorValue));
		}

		GNDescriptor[] descriptor_array = descriptors
				.toArray(new GNDescriptor[descriptors.size()]);
		
		return descriptor_array;
	}

	
	/**
	 * Reads ARTIST_TYPE children; an empty result makes the track fall back to the album artist
	 * type.
	 */
	private GNDescriptor[] parseArtistType(Node responseNode) {
		ArrayList<Node> descriptorNodes = null;
		descriptorNodes = GNDOM.childNodesNamed(responseNode,
				"ARTIST_TYPE");
		ArrayList<GNDescriptor> descriptors = new ArrayList<GNDescriptor>(
				descriptorNodes.size());
		// grab the id and the value of each descriptor
		Iterator<Node> descriptorIt = descriptorNodes.iterator();
		while (descriptorIt.hasNext()) {
			Node descriptorNode = descriptorIt
					.next();
			String descriptorId = GNDOM.attributeValue(
					descriptorNode, "ID");
			String descriptorValue = GNDOM.getNodeValue(descriptorNode);
			descriptors.add(new GNDescriptor(descriptorId, null,
					descriptorValue));
		}

		GNDescriptor[] descriptor_array = descriptors
				.toArray(new GNDescriptor[descriptors.size()]);
		
		return descriptor_array;
	}

	

}
