/*
 * Builds an album-identification request from configuration settings, posts it, and turns the
 * reply into search responses on a shared GNAlbumIDSearchResult. formatXML reads the content
 * options from config and wraps a GNAlbumIDQuery into request text. doPost sends that text through
 * a blocking FpxWebService call, passing this handler along. postResult takes the body and HTTP
 * code and maps failures to error codes on the result. On a 200 reply it parses the XML and
 * records per-file errors and no-matches. It then adds one GNAlbumIDSearchResponse for each TRACK
 * under each ALBUM, filling gaps in track data from album-level values.
 */
package com.ixdavan.mmid.MobileSDK;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/** Handles the format and post data, and the result of HTTP post operation */
class GNAlbumIDPostHandler implements GNPostHandler {

    /**
     * Source of every content option read while formatting the request, and of the cover-art
     * switch read again for each album.
     */
    protected GNConfig config;
    /**
     * Shared output object: errors, status code, no-match identifiers, file errors and responses
     * all accumulate here rather than being returned.
     */
    protected GNAlbumIDSearchResult result;
    protected GNSearchResultReady resultReady;
    /**
     * Stays null until postResult runs, and is then set to the raw body even when the HTTP status
     * is an error.
     */
    protected String resultData;
    /**
     * Holds -1 until a response arrives.
     */
    protected int httpStatusCode;
    /**
     * Handed unchanged to GNAlbumIDQuery when the request is built.
     */
    boolean doAlbumFingerPrintQueryFlag;
    /**
     * Files sent in this request. The first entry's identifier stands for the whole request on a
     * top-level NO_MATCH, and a single-entry list supplies the file path for the first matched
     * track.
     */
    private ArrayList<GNAlbumIdAttributes> albumIdGroupattributes;
    /**
     * Created lazily, so it stays null unless some FILERESULT reports NO_MATCH for a file that
     * carries fingerprint data.
     */
    protected ArrayList<GNAlbumIdAttributes> albumId_NoMatchFiles; 
    /**
     * Top-level status text of the last reply that was neither NO_MATCH nor ERROR; parseTrack
     * copies it into every response it builds.
     */
    private String status;
    private FPXCallback callback;

    /**
     * Stores the given references as they are, so the caller's result and attribute list are the
     * ones this handler reads and updates.
     */
    public GNAlbumIDPostHandler(GNConfig config, GNSearchResultReady resultReady, GNAlbumIDSearchResult result, FPXCallback Callback, ArrayList<GNAlbumIdAttributes> albumIdAttributes, boolean flag) {
        this.config = config;
        this.resultData = null;
        this.httpStatusCode = -1;
        this.resultReady = resultReady;
        this.result = result;
        this.callback = Callback;
        this.albumIdGroupattributes = albumIdAttributes;
        this.doAlbumFingerPrintQueryFlag = flag;
    }

    /**
     * Returns null when no file qualified; see albumId_NoMatchFiles.
     */
    ArrayList<GNAlbumIdAttributes> getNo_MatchResponses() {
        return albumId_NoMatchFiles;
    }

    String getResultData() {
        return resultData;
    }
    
    /**
	 * Method to initiate the postdata
	 */
    public void doPost(String postData) {
    
    	// Passes this handler to the web service together with the request text.
    	FpxWebService ws = new FpxWebService(postData, true, config, this, callback);
		// The timer is set before the blocking post, and cancelTimer runs only once the blocking
		// call has returned.
		ws.setTimerAndWebservicesBlockingPost(60);
		ws.webservicesBlockingPost();
		ws.cancelTimer();	
    }

    /**
     * Gathers every content option from config, builds the album query against the shared result,
     * and returns the formatted request string.
     */
    public String formatXML() {
    	String clientID = config.getProperty("clientId");
    	// The user id comes through the protected-property accessor, unlike the other settings.
    	String userID = config.getProtectedProperty("userId");
        String textLanguage = config.getProperty("content.lang");
        String LanguageVersion = config.getProperty("version");
        String contentCountry = config.getProperty("content.country");
        int album_ziplevel = 0;
        int track_ziplevel = 0;
        int response_size = 0;
        
        boolean coverart = config.getBooleanProperty("content.coverArt");
        String preferinSize = config.getProperty("content.coverart.sizepreference");
        String linkpreference =config.getProperty("content.link.preferredsource");
        boolean coverart_album = config.getBooleanProperty("content.coverart.genrecoverart");
        // The result must exist before formatting, because it is handed to the query constructor
        // below.
        GNAssert.Assert(result != null, "result is null");
        
        // Bio & Review
        boolean authorbio = config.getBooleanProperty("Content.contributor.biography");
        boolean review = config.getBooleanProperty("Content.review");
        
        boolean image = config.getBooleanProperty("Content.contributor.images");
        
        boolean mooddata = config.getBooleanProperty("content.mood");
        boolean tempodata = config.getBooleanProperty("content.tempo");
        boolean originData = config.getBooleanProperty("content.origin");
        boolean eraData = config.getBooleanProperty("content.era");
        boolean artistTypeData = config.getBooleanProperty("content.artisttype");
               
        boolean twelveToneSMFMFData = config.getBooleanProperty("content.link.twelvetonesmfmf");
        
        String moodlevel = config.getProperty("content.mood.level");  
        String genrelevel = config.getProperty("content.genre.level");
        String tempolevel = config.getProperty("content.tempo.level");
        
        String originlevel = config.getProperty("content.origin.level");
        String eralevel = config.getProperty("content.era.level");
        String artisttypelevel = config.getProperty("content.artisttype.level");
        
        // create request query
        GNQuery query = new GNAlbumIDQuery(doAlbumFingerPrintQueryFlag, albumIdGroupattributes, this.config, this.result, true, coverart, preferinSize, linkpreference, coverart_album, authorbio, review,image,
                mooddata,tempodata,moodlevel,genrelevel,tempolevel
                ,originData,eraData,artistTypeData,twelveToneSMFMFData,originlevel,eralevel,artisttypelevel);
        // Request text combines client and user ids, language and version, and country around the
        // query body.
        String requestData = GNQuery.formatRequestQuery(clientID, userID, LanguageVersion, textLanguage, query, contentCountry);
        return requestData;
    }

    /**
     * Records the response first, then picks one outcome. A 408 (request timeout) sets code 5001,
     * a 500 sets 5004 with the bare status text, any other non-200 sets 5000, and a 200 is parsed.
     * For example, a 404 "Not Found" gives code 5000 and the message "webservices http status: 404
     * : Not Found".
     */
    public void postResult(String responseData, int responseCode, String responseStatus) {
        // save the result
    	config.appendToDebugLog("Web Service response received:" + new Timestamp(System.currentTimeMillis()));

        this.resultData = responseData;
        this.httpStatusCode = responseCode;

        // The 408 and 500 checks must come before the generic non-200 branch, or those statuses
        // would get 5000.
        if (httpStatusCode == 408) {
        	result.setErrCode(5001);
        	result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + responseStatus);    			
        }
        else if (httpStatusCode == 500) {
			result.setErrCode(5004);
			result.setErrMessage(responseStatus);
        }
        else if (httpStatusCode!=200) {
        	result.setErrCode(5000);
        	result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + responseStatus);    			
        } 
        else {

        	config.appendToDebugLog("Web Service response 200 OK:" + new Timestamp(System.currentTimeMillis()));
        	
			// A 200 reply must carry a body, since the DOM parse below needs it.
			GNAssert.Assert(this.resultData != null,"resultData is null");// data required to parse DOM

            // parse xml response to dom
        	Node rootNode = GNDOM.parseDOM(this.resultData);
        	// An unparseable body sets code 5002 and skips parsing entirely, so no responses are
        	// added.
        	if (rootNode == null) {
        		result.setErrCode(5002);
            	result.setErrMessage("webservices xml can't be parsed");    			        		
         	} else {
         		// parse result from result to result data members
         		this.parseResponses(rootNode);
         	}
        }
    }

    /**
     * Protected hook that a subclass may override; here it only delegates to the album parser.
     */
    protected void parseResponses(Node rootNode) {
        parseAlbumIDResponses(rootNode);
    }

	/**
	 * GNDOM.parseResponse yields a three-slot array of status text, message text and result node,
	 * cast in that order below.
	 */
	private void parseAlbumIDResponses(Node response) {
	    Object[] data = GNDOM.parseResponse(response);
	    String statusData = (String) data[0];
	    String mesage = (String)data[1];
	    Node result_node= (Node)data[2];
        
        //plz check for no match
        if (statusData.equals("NO_MATCH")) {
	    
            // A whole-reply NO_MATCH records only the first file's identifier, so
            // albumIdGroupattributes must hold at least one entry; it also sets status code 9004.
            ArrayList<String> No_match = result.getNoMatchResponses();
            No_match.add(albumIdGroupattributes.get(0).getIdentifier());
            result.setNoMatchResponses(No_match);
            result.setStatusCode(9004);
       }
        
        else if (statusData.equals("ERROR")) {
        	// An ERROR reply sets code 5000 and prefixes the service message; no responses are
        	// added.
        	String strNodeValue=mesage;
	    	result.setErrMessage("webservices error: " + strNodeValue);    			
	    	result.setErrCode(5000);				
		}
        
        else {
        
            // Saved in the field so each response built by parseTrack carries this status.
            status = statusData; 
            
            ArrayList<GNAlbumIDSearchResponse> responses = new ArrayList<GNAlbumIDSearchResponse>();
            
        	ArrayList<Node> albumNodes = GNDOM.childNodesNamed(result_node, "ALBUM");       	
            
            // FILERESULT entries are handled before albums, so file errors and no-matches are
            // recorded before any track responses exist.
            ArrayList<Node> File_Result_nodes =  GNDOM.childNodesNamed(result_node, "FILERESULT");
            
            for (Node fileresult : File_Result_nodes) {
                parseFileResultsNodes(fileresult);
            }
            
            for (Node album : albumNodes) {
                parseAlbum(album, responses);
            }
            // Existing responses on the result are appended after the new ones. For example, 2
            // earlier responses plus 3 new tracks give an array of 5, with the 3 new ones first.
            GNAlbumIDSearchResponse[] responseArray1 = result.getResponses();
            
            for (GNAlbumIDSearchResponse reponse : responseArray1) {
                responses.add(reponse);
            }
            
            GNAlbumIDSearchResponse[] responseArray = responses.toArray(new GNAlbumIDSearchResponse[responses.size()]);
            result.setResponses(responseArray); 
            
        
        
        }       
            
    }

    
    /*
     * Parses a FILERESULT tag (Error/No-Match)
     */
    
    private void parseFileResultsNodes(Node node) {
      
       
        // This local status is the file's own STATUS attribute and hides the field of the same
        // name.
        String identifier = GNDOM.attributeValue(node, "IDENT") ;
        String status = GNDOM.attributeValue(node, "STATUS") ;
        
     	
        if(status.equals("ERROR")) {
            // The error text is optional, so the file error may be built with a null message.
            String error_txt = GNDOM.optionalSingleChildNodeValue(node, "FILERESULT");
            // The file error is stored on the result's error list together with the file's
            // identifier.
            GNAlbumIDFileError  filerror = new GNAlbumIDFileError(error_txt,"",identifier);
      
            ArrayList<GNAlbumIDFileError> myerrors = result.getErrorResponses();
            myerrors.add(filerror); 
            result.setErrorResponses(myerrors);
        }
           
       
        else if(status.equals("NO_MATCH")) {
            // Only input files whose identifier equals IDENT are considered. One with empty
            // fingerprint data goes straight into the result's no-match identifiers. One with
            // fingerprint data is kept whole in albumId_NoMatchFiles, and the scan stops there.
            for (GNAlbumIdAttributes obj: albumIdGroupattributes) {
                if (obj.getIdentifier().equals(identifier)) {
                    if (obj.getFingerprintData().equals("")) {
                        ArrayList<String> No_match = result.getNoMatchResponses();
                        No_match.add(identifier);
                        result.setNoMatchResponses(No_match);
                    }
                    else {
                        if(albumId_NoMatchFiles==null)
                            albumId_NoMatchFiles =new ArrayList<GNAlbumIdAttributes>();
                        
                        albumId_NoMatchFiles.add(obj); 
                        break;
                    } 
                }
            }
        }
            
               
  
    }

    /**
     * Reads album-level descriptors and fields once, pairs matched files with track numbers, then
     * builds one response per TRACK child through parseTrack.
     */
    private void parseAlbum(Node node, ArrayList<GNAlbumIDSearchResponse> albums) {
       
        // These four arrays serve as album-level values and as fallbacks for tracks that carry
        // none of their own.
        GNDescriptor[] genredata = parseGenre(node);
        GNDescriptor[] origindata = parseOrigin(node);
        GNDescriptor[] erawdata = parseEra(node);
        GNDescriptor[] artistTypedata = parseArtistType(node);
        
        String gnUniqueId=GNDOM.singleChildNodeValue(node, "GN_ID");
        String artist=GNDOM.singleChildNodeValue(node, "ARTIST"); 
        String title=GNDOM.singleChildNodeValue(node, "TITLE");
        String contentLanguage = GNDOM.optionalSingleChildNodeValue(node, "PKG_LANG");
        String date = GNDOM.optionalSingleChildNodeValue(node, "DATE");
       String filepath = null;
        
        ArrayList<Node> matched_track_node=GNDOM.childNodesNamed(node, "MATCHED_TRACK_NUM");
        ArrayList<GNMatchedTrackData> matched_Tracks = new ArrayList<GNMatchedTrackData>();
        
        for (Node matched_track : matched_track_node) {
            
            // With a single input file, only the first matched track takes that file's identifier.
            // Later iterations see a non-null filepath and read IDENT. For example, one file
            // "a.mp3" and matched tracks with IDENT "x" and "y" give "a.mp3" then "y".
            if(albumIdGroupattributes.size()==1 && filepath==null)
                filepath = albumIdGroupattributes.get(0).getIdentifier();
                else
                    filepath = GNDOM.attributeValue(matched_track, "IDENT");
        
            // Track number is the element's text and is later compared as a string with each
            // TRACK_NUM.
            String track_number = GNDOM.getNodeValue(matched_track);
            
            GNMatchedTrackData matchedTrackData = new GNMatchedTrackData(filepath, track_number);
            matched_Tracks.add(matchedTrackData);
        }
       
        // Parse album level genreID 
        String genre = GNDOM.optionalSingleChildNodeValue(node, "GENRE");
        String genreId = null;
        // The genre id is read from the GENRE element's ID attribute only when that element has
        // text.
        if (genre != null) {
            Node g_id = GNDOM.singleChildNodeNamed(node, "GENRE");
            genreId = GNDOM.attributeValue(g_id, "ID");
        } 
        
        String track_count = GNDOM.singleChildNodeValue(node, "TRACK_COUNT");
        
        // Get album links
        GNLinkData[] albumLinkData = GNLinkData.parseLinkData(node);
        
        // Cover Art
        String ImageURL = null;
        String yomi = null;
        String betsumei = null;
        GNCoverArt coverart = null;
        
        // The cover-art setting gates all album URL parsing, so bio, image and review links are
        // also left null when it is off.
        boolean hasCoverart = config.getBooleanProperty("content.coverArt");
        
        String review= null;
        String bio = null;
        String image = null;
        
             
        if (hasCoverart) {
            // Get links from cover art data
            ArrayList<Node> urls = GNDOM.childNodesNamed(node, "URL");
            for (Node url : urls) {
                ImageURL = GNDOM.getNodeValue(url);
                String urlType = GNDOM.attributeValue(url, "TYPE");
                String size = GNDOM.attributeValue(url, "SIZE");
            
                // Later cover-art URLs replace earlier ones. Biography and image keep the first
                // URL found, while review keeps the last.
                if ((urlType.equals("GENRE_COVERART")) || (urlType.equals("COVERART"))) {
                    coverart = new GNCoverArt(ImageURL);
                }
                
                else if (urlType.equals("ARTIST_BIOGRAPHY")) {
                    if(bio==null)
                        bio=ImageURL;
                }
                else if (urlType.equals("ARTIST_IMAGE")) {
                    if(image==null)
                        image = ImageURL;
                }
                
                else if (urlType.equals("REVIEW")) {
                    review = ImageURL;
                }
            }
        }
        
        // parse TRACK_LIST_NODE 
        ArrayList<Node> TrackListnodes = GNDOM.childNodesNamed(node, "TRACK");
        
        // Album-level yomi and betsumei are passed as null, so tracks without their own phonetic
        // artist data get null for them.
        for (Node track : TrackListnodes) {
            parseTrack(track, albums, gnUniqueId, artist,null, null , title,null, date, genre, genreId, albumLinkData, track_count, coverart,  review , bio, image, genredata, matched_Tracks, origindata, erawdata, artistTypedata,contentLanguage);
            // Drops the head entry once the TRACK it names has been parsed, so a second TRACK of
            // the same number takes the next entry, and a track list longer than the matched
            // entries keeps each entry for its own track.
            if (!matched_Tracks.isEmpty() && matched_Tracks.get(0).getTrackNumber().equals(GNDOM.singleChildNodeValue(track, "TRACK_NUM")))
                matched_Tracks.remove(0);
        }
    }
        
    /*
     * Builds a search response for one track, falling back to the album-level
     * values where the track has none of its own
     */
    private void parseTrack(Node node, ArrayList<GNAlbumIDSearchResponse> albums, String gnID, String artist,
            String albumartist_yomi, String article_betsumei, 
            String title,
            String yomi, String date, String genre, String genreId, GNLinkData[] albumLinkData,
            String track_count, GNCoverArt coverart, String review,
            String bio, String image, GNDescriptor[] genredata, ArrayList<GNMatchedTrackData> matched_Tracks,
            GNDescriptor[] origindata, GNDescriptor[] erawdata, GNDescriptor[] artistTypedata,String contentLanguage) {
        
        // Track genres are kept separate from album genres; the response receives both arrays.
        GNDescriptor[] genredata1 = parseGenre(node);
        GNDescriptor[] moodData = parseMood(node);
        GNDescriptor[] tempoData = parseTempo(node);
        
        // An empty track-level array is replaced by the album-level one; era and artist type below
        // follow the same rule.
        GNDescriptor[] origindata1 = parseOrigin(node);
        if(origindata1.length == 0 || origindata1 == null)
            origindata1 = origindata;
        
        GNDescriptor[] erawdata1 = parseEra(node);
        if(erawdata1.length == 0 || erawdata1 == null)
            erawdata1 = erawdata;
        
        GNDescriptor[] artistTypedata1 = parseArtistType(node);
        if(artistTypedata1.length == 0 || artistTypedata1 == null) 
            artistTypedata1 = artistTypedata;
        

        String trackNumber = GNDOM.singleChildNodeValue(node, "TRACK_NUM");
        
        
        // Collects the matched entries for this track number. The first one's file identifier
        // becomes the path, or null if none match. For example, entries (a.mp3,"3") and
        // (b.mp3,"3") give track 3 "a.mp3". The caller then removes the head, so a second track 3
        // gets "b.mp3".
        ArrayList<GNMatchedTrackData> Matched_Tracks_list= new ArrayList<GNMatchedTrackData>();
        for ( GNMatchedTrackData matchtracks :matched_Tracks) {
            if(matchtracks.getTrackNumber().equals(trackNumber))
                Matched_Tracks_list.add(matchtracks);
        }
        String filepath = null;
        
        if(Matched_Tracks_list.size()>0)
            filepath = Matched_Tracks_list.get(0).getFileIdent();
        
        // track title and yomi
        
        String track_title = GNDOM.singleChildNodeValue(node, "TITLE");
        String track_gn_id = GNDOM.singleChildNodeValue(node, "GN_ID");
        String track_yomi = null;
        
        ArrayList<Node> title_list = GNDOM.childNodesNamed(node, "TITLE_PHONETIC");
        // If several aim-yomi title phonetics are present, the last one wins.
        for(Node titleNode : title_list) {
            
            String datasource = GNDOM.attributeValue(titleNode, "DATASOURCE");
            if (datasource.equals("aim-yomi")) {
                track_yomi = GNDOM.getNodeValue(titleNode);
            }
        }
        
        // track artist and yomi
        String trackArtist = null;
        String track_yomi1 = null;
        String artist_betsumei = null; 
        
        // Artist phonetics are read only when the track names its own artist; otherwise the album
        // artist is used and phonetics fall back to the passed values.
        String track_artist = GNDOM.optionalSingleChildNodeValue(node, "ARTIST");
                
        if (track_artist != null) {
            
            ArrayList<Node> artist_list = GNDOM.childNodesNamed(node, "ARTIST_PHONETIC");
            for(Node artistNode : artist_list) {
                
                String datasource = GNDOM.attributeValue(artistNode, "DATASOURCE");
                if (datasource.equals("aim-yomi")) {
                    track_yomi1 = GNDOM.getNodeValue(artistNode);
                } else if (datasource.equals("aim-betsumei")) {
                    artist_betsumei = GNDOM.getNodeValue(artistNode);
                    
                }
            }
            
            trackArtist = track_artist;
        } 
        else
            trackArtist = artist;
        
        // The fallbacks apply whether or not the track had its own artist, whenever no matching
        // phonetic entry was found.
        if(track_yomi1 == null)
            track_yomi1 = albumartist_yomi;
        
        if(artist_betsumei == null)
            artist_betsumei = article_betsumei; 
        
        
        // Get review, bio, image and 12-tone links of the track
        
        String bio1 = null;
        String image1 = null;
        GNTwelveToneSMFMF twelveTonesmfmf = null;
        
        // A track's first biography and image URLs replace the album-level values passed in. Its
        // last REVIEW URL replaces the album review, and only the first 12TONESMFMF URL is kept.
        ArrayList<Node> urls = GNDOM.childNodesNamed(node, "URL");
        for (Node url : urls) {
            
           
            String urlType = GNDOM.attributeValue(url, "TYPE");
            
            if (urlType.equals("ARTIST_BIOGRAPHY")) {
                if(bio1==null) {
                    bio1 = GNDOM.getNodeValue(url);
                    bio = bio1;
                }
                
            }
            else if (urlType.equals("ARTIST_IMAGE")) {
                if(image1==null) {
                    image1 = GNDOM.getNodeValue(url);
                    image = image1;
                }
                
            }
            else if (urlType.equals("REVIEW")) {
                review = GNDOM.getNodeValue(url);
            }
            
            else if (urlType.equals("12TONESMFMF")) {
                if(twelveTonesmfmf==null) {
                   
                    twelveTonesmfmf = new GNTwelveToneSMFMF(GNDOM.getNodeValue(url));
                }
                
                
            }
        }
        
        
        // Track links are parsed separately and stored next to the album links in the response.
        GNLinkData[] LinkData1 = null;
        LinkData1 = GNLinkData.parseLinkData(node); 
        
        // Both external ids are passed to the response as null.
        String extid1 = null;
        String  extid2 = null;
        
        try
        {
            // The response combines track-level and album-level values for title, artist, genre,
            // origin, era and artist type, plus the status field and matched file path.
            GNAlbumIDSearchResponse albumidsearchResponse = new GNAlbumIDSearchResponse(
                    status, title, yomi, artist, albumartist_yomi, article_betsumei, trackArtist, track_yomi1, artist_betsumei,
                    track_title, track_gn_id, track_yomi, coverart, gnID, date,
                    genre, genreId, albumLinkData, LinkData1, track_count, trackNumber, extid1, extid2, review, bio, image,
                    genredata1, genredata, moodData, tempoData, origindata1, origindata, erawdata1, erawdata,artistTypedata1,artistTypedata,
                    filepath, twelveTonesmfmf,false,contentLanguage);
            albums.add(albumidsearchResponse);
        }
        catch (Exception e) {
        	// A failure while building the response is printed and the track is skipped, so it
        	// adds nothing to the list.
        	e.printStackTrace();
        }
    }
    
    
    /**
     * Builds descriptors from GENRE children using ID, text and ORD, then sorts them with
     * GNDescriptorComparator. Returns an empty array, not null, when there are none.
     */
    private GNDescriptor[] parseGenre(Node node) {

        ArrayList<Node> genreNodes = GNDOM.childNodesNamed(node, "GENRE");
        ArrayList<GNDescriptor> genres = new ArrayList<GNDescriptor>(genreNodes.size());

        for (Node genreNode : genreNodes) {
            String value = GNDOM.attributeValue(genreNode, "ID");
            String data = GNDOM.getNodeValue(genreNode);
            String ord = GNDOM.attributeValue(genreNode, "ORD");
            genres.add(new GNDescriptor(value, ord, data));
        }

        if (genres.size() > 0) {
            // Sorting is skipped for an empty list.
            Collections.sort(genres, new GNDescriptorComparator());
        }

        GNDescriptor[] genreArray = genres.toArray(new GNDescriptor[genres.size()]);
        return genreArray;

     }    
    
    /**
     * Mood descriptors carry no ORD value and keep document order.
     */
    private GNDescriptor[] parseMood(Node node) {

        ArrayList<Node> moodNodes = GNDOM.childNodesNamed(node, "MOOD");
        ArrayList<GNDescriptor> moods = new ArrayList<GNDescriptor>(moodNodes.size());

        for (Node moodNode : moodNodes) {
            String value = GNDOM.attributeValue(moodNode, "ID");
            String data = GNDOM.getNodeValue(moodNode);
             
            moods.add(new GNDescriptor(value, null, data));

        }

        GNDescriptor[] moodArray = moods.toArray(new GNDescriptor[moods.size()]);
        return moodArray;

     }    
    
    /**
     * Tempo descriptors are built like moods, without ORD and unsorted.
     */
    private GNDescriptor[] parseTempo(Node node) {

        ArrayList<Node> tempoNodes = GNDOM.childNodesNamed(node, "TEMPO");
        ArrayList<GNDescriptor> tempos = new ArrayList<GNDescriptor>(tempoNodes.size());

        for (Node tempoNode : tempoNodes) {
            String value = GNDOM.attributeValue(tempoNode, "ID");
            String data = GNDOM.getNodeValue(tempoNode);
            
            tempos.add(new GNDescriptor(value, null, data));

        }


        GNDescriptor[] tempoArray = tempos.toArray(new GNDescriptor[tempos.size()]);
        return tempoArray;

     } 
    
    /**
     * Reads ARTIST_ORIGIN children. The empty array returned when none exist is what makes
     * parseTrack fall back to the album value.
     */
    private GNDescriptor[] parseOrigin(Node node) {

        ArrayList<Node> originNodes = GNDOM.childNodesNamed(node, "ARTIST_ORIGIN");
        ArrayList<GNDescriptor> origins = new ArrayList<GNDescriptor>(originNodes.size());

        for (Node originNode : originNodes) {
            String value = GNDOM.attributeValue(originNode, "ID");
            String data = GNDOM.getNodeValue(originNode);
            
            origins.add(new GNDescriptor(value, null, data));

        }


        GNDescriptor[] originArray = origins.toArray(new GNDescriptor[origins.size()]);
        return originArray;

     }   
    
    /**
     * Reads ARTIST_ERA children. As with origin, an empty result lets the track inherit the
     * album's eras.
     */
    private GNDescriptor[] parseEra(Node node) {

        ArrayList<Node> eraNodes = GNDOM.childNodesNamed(node, "ARTIST_ERA");
        ArrayList<GNDescriptor> eras = new ArrayList<GNDescriptor>(eraNodes.size());

        for (Node eraNode : eraNodes) {
            String value = GNDOM.attributeValue(eraNode, "ID");
            String data = GNDOM.getNodeValue(eraNode);
            
            eras.add(new GNDescriptor(value, null, data));

        }


        GNDescriptor[] eraArray = eras.toArray(new GNDescriptor[eras.size()]);
        return eraArray;

     }  
    
    /**
     * Reads ARTIST_TYPE children in document order. An empty result makes the track use the
     * album-level artist types.
     */
    private GNDescriptor[] parseArtistType(Node node) {

        ArrayList<Node> artistTypeNodes = GNDOM.childNodesNamed(node, "ARTIST_TYPE");
        ArrayList<GNDescriptor> artistTypes = new ArrayList<GNDescriptor>(artistTypeNodes.size());

        for (Node artistTypeNode : artistTypeNodes) {
            String value = GNDOM.attributeValue(artistTypeNode, "ID");
            String data = GNDOM.getNodeValue(artistTypeNode);
            
            artistTypes.add(new GNDescriptor(value, null, data));

        }


        GNDescriptor[] artistTypeArray = artistTypes.toArray(new GNDescriptor[artistTypes.size()]);
        return artistTypeArray;

     }  
  
}
