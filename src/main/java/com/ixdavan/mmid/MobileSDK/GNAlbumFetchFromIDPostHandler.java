/*
 * Builds a fetch request for one album identified by an ID and turns the reply into per-track
 * search responses stored on the shared result object. formatXML reads content options from
 * config, wraps a GNAlbumFetchQuery in an authenticated query and returns its XML. When the reply
 * arrives, parseResponses routes it to album parsing, where the header status leads to a no-match
 * code, an error, or parsing each ALBUM node. parseAlbum gathers album-level values once and hands
 * them to parseTrack. parseTrack adds one GNSearchResponse per TRACK, preferring track-level data
 * where present and falling back to album values otherwise.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

//fetch album using gn_id
//handle all album queries fetched with a GN ID
class GNAlbumFetchFromIDPostHandler extends GNAlbumCoverArtPostHandler {
    /**
     * Hands config, callbacks and the result object to the parent class and keeps the ID for
     * formatXML to put into the fetch query.
     */
    GNAlbumFetchFromIDPostHandler(GNConfig config, GNSearchResultReady searchResultReady, GNSearchResult result, FPXCallback callback, String gnID) {
        super(config, searchResultReady, result, callback);
        this.gnId = gnID;
    }

    //build request for fetch
    @Override
    public String formatXML() {
        // The user ID comes from the protected property lookup while the rest are plain
        // properties. Country is passed to formatAuthQuery separately, not into the album query
        // itself.
        String clientID = config.getProperty("clientId");
        String userID = config.getProtectedProperty("userId");
        String locale = config.getProperty("content.lang");
        String version = config.getProperty("version");
        String country = config.getProperty("content.country");

        // The result must already exist, because the parse methods later write the status code,
        // errors and responses into it.
        GNAssert.Assert(result != null, "result is null");

        //query parameters
        boolean coverArtEnabled = config.getBooleanProperty("content.coverArt");
        String coverArtSizePreference = config.getProperty("content.coverart.sizepreference");
        String preferredLinkSource = config.getProperty("content.link.preferredsource");
        boolean artistBiographyExtendedEnabled = config.getBooleanProperty("Content.contributor.biography");
        boolean reviewExtendedEnabled = config.getBooleanProperty("Content.review");
        boolean artistImageExtendedEnabled = config.getBooleanProperty("Content.contributor.images");
        boolean genreCoverArtEnabled = config.getBooleanProperty("content.coverart.genrecoverart");

        //level
        String moodLevel = config.getProperty("content.mood.level");
        String genreLevel = config.getProperty("content.genre.level");
        String tempoLevel = config.getProperty("content.tempo.level");
        String originLevel = config.getProperty("content.origin.level");
        String eraLevel = config.getProperty("content.era.level");
        String artistTypeLevel = config.getProperty("content.artisttype.level");

        //flags
        boolean moodFlag = config.getBooleanProperty("content.mood");
        boolean tempoFlag = config.getBooleanProperty("content.tempo");
        boolean originFlag = config.getBooleanProperty("content.origin");
        boolean eraFlag = config.getBooleanProperty("content.era");
        boolean artistTypeFlag = config.getBooleanProperty("content.artisttype");

        //Twelvetone
        boolean twelveToneEnabled = config.getBooleanProperty("content.link.twelvetonesmfmf");

        // The fifth query argument is the literal true rather than a config value, so that setting
        // is on for every fetch. The other arguments come from the values read above.
        return GNQuery.formatAuthQuery(clientID, userID, version, locale,
                new GNAlbumFetchQuery(gnId, coverArtEnabled, coverArtSizePreference, genreCoverArtEnabled, true, artistBiographyExtendedEnabled, reviewExtendedEnabled,
                        artistImageExtendedEnabled, preferredLinkSource, genreLevel, moodLevel, tempoLevel, moodFlag, tempoFlag,
                        originFlag, eraFlag, artistTypeFlag, originLevel, eraLevel, artistTypeLevel, twelveToneEnabled), country);
    }

    //override this method to parse album query (vs. image fetch query)
    @Override
    protected void parseResponses(Node responseNode) {
        parseAlbumSearchResponses(responseNode);
    }

    //parse an album query (vs. an image fetch)
    private void parseAlbumSearchResponses(Node responseNode) {
        // parseResponse returns the header as an array: status at 0, error text at 1 and the
        // response element node at 2. The casts below rely on that layout.
        Object[] headerArray = GNDOM.parseResponse(responseNode);
        String status = (String) headerArray[0];
        String errMessage = (String) headerArray[1];
        Node responseElementNode = (Node) headerArray[2];

        // On NO_MATCH only a status code is set, and no responses array is stored.
        if (status.equals("NO_MATCH")) {
            result.setStatusCode(GNResult.WSAlbumFetchNoMatchStatus);
            return;
        }

        // An ERROR reply records the service message and the failure code. Like NO_MATCH, it
        // returns before any ALBUM node is read.
        if (status.equals("ERROR")) {
            result.setErrMessage("webservices error: " + errMessage);
            result.setErrCode(GNResult.WSFailure);
            return;
        }

        // The status is stored before the albums are parsed because parseTrack copies this field
        // into every response it builds.
        this.status = status;
        ArrayList<GNSearchResponse> responseList = new ArrayList<GNSearchResponse>();

        //parse all ALBUM nodes
        ArrayList<Node> albumNodeList = GNDOM.childNodesNamed(responseElementNode, "ALBUM");
        // Each ALBUM contributes one response per TRACK, in document order. An album with no TRACK
        // nodes adds none, and a reply with no ALBUM nodes stores an empty array.
        for (Node albumNode : albumNodeList) {
            parseAlbum(albumNode, responseList);
        }

        //convert to GNSearchResponse[]
        GNSearchResponse[] responses = responseList.toArray(new GNSearchResponse[responseList.size()]);
        result.setResponses(responses);
    }

    //parse an album, add a GNSearchResponse to responseList for each TRACK
    private void parseAlbum(Node albumNode, ArrayList<GNSearchResponse> responseList) {
        //album-level params
        String albumGNId = GNDOM.singleChildNodeValue(albumNode, "GN_ID");
        String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");
        String packageLanguage = GNDOM.optionalSingleChildNodeValue(albumNode, "PKG_LANG");
        // Each descriptor parser returns an empty array when no matching child exists. The album's
        // origin, era and artist type arrays are the fallbacks for tracks that have none of their
        // own.
        GNDescriptor[] genreDescriptors = parseGenre(albumNode);
        GNDescriptor[] originDescriptors = parseOrigin(albumNode);
        GNDescriptor[] eraDescriptors = parseEra(albumNode);
        GNDescriptor[] artistTypeDescriptors = parseArtistType(albumNode);

        //optional: artist phonetic
        String artistYomi = null;
        String artistBetsumei = null;
        ArrayList<Node> artistPhoneticList = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
        // When several ARTIST_PHONETIC nodes share a data source, the last one wins. Data sources
        // other than the two checked are ignored.
        for (Node artistPhoneticNode : artistPhoneticList) {
            String datasource = GNDOM.attributeValue(artistPhoneticNode, "DATASOURCE");
            if (datasource.equals("aim-yomi")) {
                artistYomi = GNDOM.getNodeValue(artistPhoneticNode);
            } else if (datasource.equals("aim-betsumei")) {
                artistBetsumei = GNDOM.getNodeValue(artistPhoneticNode);
            }
        }

        //optional: title phonetic
        String title = GNDOM.singleChildNodeValue(albumNode, "TITLE");
        String titleYomi = null;
        ArrayList<Node> titlePhoneticList = GNDOM.childNodesNamed(albumNode, "TITLE_PHONETIC");
        // Only the aim-yomi source is read for titles; with several such nodes, the last one wins.
        for (Node titlePhoneticNode : titlePhoneticList) {
            String datasource = GNDOM.attributeValue(titlePhoneticNode, "DATASOURCE");
            if (datasource.equals("aim-yomi")) {
                titleYomi = GNDOM.getNodeValue(titlePhoneticNode);
            }
        }

        //Album level: review, biography, artist image, 12tone, coverart
        String reviewUrl = null;
        String biographyUrl = null;
        String imageUrl = null;
        GNTwelveToneSMFMF twelveTone = null;

        // Only the first URL of each type is kept, so two REVIEW URLs leave reviewUrl at the
        // first. The same list is scanned again below for cover art.
        ArrayList<Node> urlList = GNDOM.childNodesNamed(albumNode, "URL");
        for (Node urlNode : urlList) {
            String urlType = GNDOM.attributeValue(urlNode, "TYPE");

            // only write the first url
            if (urlType.equals("REVIEW") && reviewUrl == null) {
                reviewUrl = GNDOM.getNodeValue(urlNode);
            } else if (urlType.equals("ARTIST_BIOGRAPHY") && biographyUrl == null) {
                biographyUrl = GNDOM.getNodeValue(urlNode);
            } else if (urlType.equals("ARTIST_IMAGE") && imageUrl == null) {
                imageUrl = GNDOM.getNodeValue(urlNode);
            } else if (urlType.equals("12TONESMFMF") && twelveTone == null ) {
                twelveTone = new GNTwelveToneSMFMF(GNDOM.getNodeValue(urlNode));
            }
        }

        // The cover is built only when content.coverArt is on at parse time; otherwise cover stays
        // null for every track of this album.
        boolean coverArtEnabled = config.getBooleanProperty("content.coverArt");
        GNCoverArt cover = null;
        if (coverArtEnabled) {
            String coverUrl = null;
            //the last COVERART or GENRE_COVERART URL wins
            for (Node urlNode : urlList) {
                coverUrl = GNDOM.getNodeValue(urlNode);
                String urlType = GNDOM.attributeValue(urlNode, "TYPE");
                if (urlType.equals("GENRE_COVERART") || urlType.equals("COVERART")) {
                    cover = new GNCoverArt(coverUrl);
                }
            }
        }

        //album tracks
        String albumTrackCount = GNDOM.singleChildNodeValue(albumNode, "TRACK_COUNT");

        //genre
        String genreData = null;
        String genreId = null;
        // The album genre data and ID come from the first descriptor after sorting, or stay null
        // when the album has no GENRE node.
        if (genreDescriptors.length > 0) {
            genreData = genreDescriptors[0].getData();
            genreId = genreDescriptors[0].getId();
        }

        // date
        String responseDate = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");

        //album: link data nodes
        GNLinkData[] albumLinkDataArray = GNLinkData.parseLinkData(albumNode);        //multiple

        //parse TRACK nodes
        ArrayList<Node> trackList = GNDOM.childNodesNamed(albumNode, "TRACK");
        // All album-level values, including the same cover object and link data array, are shared
        // by every track response of this album.
        for (Node trackNode : trackList) {
            parseTrack(trackNode, responseList,
                    albumGNId, artist, artistYomi, artistBetsumei, title, titleYomi, responseDate,
                    genreData, genreId, albumLinkDataArray, albumTrackCount, cover,
                    reviewUrl, biographyUrl, imageUrl, genreDescriptors, originDescriptors, eraDescriptors, artistTypeDescriptors,
                    twelveTone, packageLanguage);
        }
    }

    //parse a track node, add a GNSearchResponse to responseList
    private void parseTrack(
            Node trackNode, ArrayList<GNSearchResponse> responseList,
            String albumGnID, String albumArtist, String albumArtistYomi, String albumArtistBetsumei,
            String albumTitle, String albumTitleYomi, String responseDate,
            String albumGenreData, String albumGenreId, GNLinkData[] albumLinkDataArray, String albumTrackCount, GNCoverArt cover,
            String albumReviewUrl, String albumBiographyUrl, String albumImageUrl, GNDescriptor[] genreDescriptors,
            GNDescriptor[] originDescriptors, GNDescriptor[] eraDescriptors, GNDescriptor[] artistTypeDescriptors, GNTwelveToneSMFMF twelveTone,
            String packageLanguage) {

        //track details
        String albumTrackNumber = GNDOM.singleChildNodeValue(trackNode, "TRACK_NUM");
        String title = GNDOM.singleChildNodeValue(trackNode, "TITLE");
        String gnID = GNDOM.singleChildNodeValue(trackNode, "GN_ID");

        GNDescriptor[] trackGenreDescriptors = parseGenre(trackNode);
        GNDescriptor[] moodDescriptors = parseMood(trackNode);
        GNDescriptor[] tempoDescriptors = parseTempo(trackNode);

        GNDescriptor[] trackOriginDescriptors = parseOrigin(trackNode);
        // A track with no ARTIST_ORIGIN descriptors takes the album's array. For example, an album
        // with one origin and a track with none gives that track the album's one-element array.
        // Era and artist type below follow the same rule.
        if ((trackOriginDescriptors.length == 0 || trackOriginDescriptors == null)) {
            trackOriginDescriptors = originDescriptors;
        }

        GNDescriptor[] trackEraDescriptors = parseEra(trackNode);
        if ((trackEraDescriptors.length == 0 || trackEraDescriptors == null)) {
            trackEraDescriptors = eraDescriptors;
        }

        GNDescriptor[] trackArtistTypeDescriptors = parseArtistType(trackNode);
        if ((trackArtistTypeDescriptors.length == 0 || trackArtistTypeDescriptors == null)) {
            trackArtistTypeDescriptors = artistTypeDescriptors;
        }

        //optional: title phonetic
        String titleYomi = null;
        ArrayList<Node> titlePhoneticList = GNDOM.childNodesNamed(trackNode, "TITLE_PHONETIC");
        for (Node titlePhoneticNode : titlePhoneticList) {
            String datasource = GNDOM.attributeValue(titlePhoneticNode, "DATASOURCE");
            if (datasource.equals("aim-yomi")) {
                titleYomi = GNDOM.getNodeValue(titlePhoneticNode);
            }
        }

        //optional: artist (if different from album artist)
        String artist = GNDOM.optionalSingleChildNodeValue(trackNode, "ARTIST");
        String artistYomi = null;
        String artistBetsumei = null;
        // A track-level ARTIST is used with its own phonetics only. If that track has no phonetic
        // nodes, its yomi and betsumei stay null rather than taking the album artist's.
        if (artist != null) {
            //artist phonetic of the track's own artist
            ArrayList<Node> artistPhoneticList = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
            for (Node artistPhoneticNode : artistPhoneticList) {
                String datasource = GNDOM.attributeValue(artistPhoneticNode, "DATASOURCE");
                if (datasource.equals("aim-yomi")) {
                    artistYomi = GNDOM.getNodeValue(artistPhoneticNode);
                } else if (datasource.equals("aim-betsumei")) {
                    artistBetsumei = GNDOM.getNodeValue(artistPhoneticNode);
                }
            }
        } else {
            // The album artist's phonetics go only with the album artist.
            artist = albumArtist;
            artistYomi = albumArtistYomi;
            artistBetsumei = albumArtistBetsumei;
        }

        //Track-level biography, image
        String biographyUrl = null;
        String imageUrl = null;
        //track level: Twelvetone
        GNTwelveToneSMFMF resultTwelveTone = twelveTone;

        // Track ARTIST_BIOGRAPHY and ARTIST_IMAGE URLs replace the album values passed in,
        // affecting only this track's response because reassigning a parameter does not reach the
        // caller. The local biographyUrl and imageUrl only mark that the first such URL was taken.
        // A track 12TONESMFMF URL is used only when the album supplied none, since
        // resultTwelveTone starts as the album value.
        ArrayList<Node> urlList = GNDOM.childNodesNamed(trackNode, "URL");
        for (Node urlNode : urlList) {
            String urlType = GNDOM.attributeValue(urlNode, "TYPE");

            //if available, override album-level url with track-level
            if (urlType.equals("ARTIST_BIOGRAPHY") && biographyUrl == null) {
                biographyUrl = albumBiographyUrl = GNDOM.getNodeValue(urlNode);
            } else if (urlType.equals("ARTIST_IMAGE") && imageUrl == null) {
                imageUrl = albumImageUrl = GNDOM.getNodeValue(urlNode);
            } else if (urlType.equals("12TONESMFMF") && resultTwelveTone == null) {
                resultTwelveTone = new GNTwelveToneSMFMF(GNDOM.getNodeValue(urlNode));
            }
        }

        String trackWikiUrl = null;
        String trackOnlineReviewUrl = null;
        //track-level link data
        GNLinkData[] trackLinkDataArray = GNLinkData.parseLinkData(trackNode);        //multiple

        // Each response carries both track-level and album-level descriptors. The track origin,
        // era and artist type arrays may be the album arrays themselves after the fallback above.
        GNSearchResponse response = new GNSearchResponse(
                status, albumTitle, albumTitleYomi,
                albumArtist, albumArtistYomi, albumArtistBetsumei,
                artist, artistYomi, artistBetsumei,
                title, gnID, titleYomi,
                cover, albumGnID, responseDate,
                albumLinkDataArray, trackLinkDataArray,
                albumTrackCount, albumTrackNumber, trackWikiUrl, trackOnlineReviewUrl,
                albumReviewUrl, albumBiographyUrl, albumImageUrl,
                trackGenreDescriptors, genreDescriptors, moodDescriptors, tempoDescriptors,
                trackOriginDescriptors, originDescriptors, trackEraDescriptors,
                eraDescriptors, trackArtistTypeDescriptors, artistTypeDescriptors, resultTwelveTone, false, packageLanguage);

        responseList.add(response);
    }

    //parse genre descriptors from node
    private GNDescriptor[] parseGenre(Node parentNode) {
        // Genre is the only descriptor kind that keeps the ORD attribute. With no GENRE children
        // the sort is skipped and an empty array is returned.
        ArrayList<Node> genreNodeList = GNDOM.childNodesNamed(parentNode, "GENRE");
        ArrayList<GNDescriptor> genreDescriptorList = new ArrayList<GNDescriptor>(genreNodeList.size());
        for (Node genreNode : genreNodeList) {
            String id = GNDOM.attributeValue(genreNode, "ID");
            String value = GNDOM.getNodeValue(genreNode);
            String order = GNDOM.attributeValue(genreNode, "ORD");
            genreDescriptorList.add(new GNDescriptor(id, order, value));
        }
        //sort genres by order (ORD attribute)
        if (genreDescriptorList.size() > 0) {
            Collections.sort(genreDescriptorList, new GNDescriptorComparator());
        }
        return genreDescriptorList.toArray(new GNDescriptor[genreDescriptorList.size()]);
    }

    //parse mood descriptors from node
    private GNDescriptor[] parseMood(Node parentNode) {
        // Mood descriptors carry a null order and keep document order. No MOOD children gives an
        // empty array, never null; tempo, origin, era and artist type parse the same way.
        ArrayList<Node> moodNodeList = GNDOM.childNodesNamed(parentNode, "MOOD");
        ArrayList<GNDescriptor> moodDescriptorList = new ArrayList<GNDescriptor>(moodNodeList.size());
        for (Node moodNode : moodNodeList) {
            String id = GNDOM.attributeValue(moodNode, "ID");
            String value = GNDOM.getNodeValue(moodNode);
            moodDescriptorList.add(new GNDescriptor(id, null, value));
        }
        return moodDescriptorList.toArray(new GNDescriptor[moodDescriptorList.size()]);
    }

    //parse tempo descriptors from node
    private GNDescriptor[] parseTempo(Node parentNode) {
        ArrayList<Node> tempoNodeList = GNDOM.childNodesNamed(parentNode, "TEMPO");
        ArrayList<GNDescriptor> tempoDescriptorList = new ArrayList<GNDescriptor>(tempoNodeList.size());
        for (Node tempoNode : tempoNodeList) {
            String id = GNDOM.attributeValue(tempoNode, "ID");
            String value = GNDOM.getNodeValue(tempoNode);
            tempoDescriptorList.add(new GNDescriptor(id, null, value));
        }
        return tempoDescriptorList.toArray(new GNDescriptor[tempoDescriptorList.size()]);
    }

    //parse origin descriptors from node
    private GNDescriptor[] parseOrigin(Node parentNode) {
        ArrayList<Node> originNodeList = GNDOM.childNodesNamed(parentNode, "ARTIST_ORIGIN");
        ArrayList<GNDescriptor> originDescriptorList = new ArrayList<GNDescriptor>(originNodeList.size());
        for (Node originNode : originNodeList) {
            String id = GNDOM.attributeValue(originNode, "ID");
            String value = GNDOM.getNodeValue(originNode);
            originDescriptorList.add(new GNDescriptor(id, null, value));
        }
        return originDescriptorList.toArray(new GNDescriptor[originDescriptorList.size()]);
    }

    //parse Era descriptors from node
    private GNDescriptor[] parseEra(Node parentNode) {
        ArrayList<Node> eraNodeList = GNDOM.childNodesNamed(parentNode, "ARTIST_ERA");
        ArrayList<GNDescriptor> eraDescriptorList = new ArrayList<GNDescriptor>(eraNodeList.size());
        for (Node eraNode : eraNodeList) {
            String id = GNDOM.attributeValue(eraNode, "ID");
            String value = GNDOM.getNodeValue(eraNode);
            eraDescriptorList.add(new GNDescriptor(id, null, value));
        }
        return eraDescriptorList.toArray(new GNDescriptor[eraDescriptorList.size()]);
    }

    //parse artist type descriptors from node
    private GNDescriptor[] parseArtistType(Node parentNode) {
        ArrayList<Node> artistTypeNodeList = GNDOM.childNodesNamed(parentNode, "ARTIST_TYPE");
        ArrayList<GNDescriptor> artistTypeDescriptorList = new ArrayList<GNDescriptor>(artistTypeNodeList.size());
        for (Node artistTypeNode : artistTypeNodeList) {
            String id = GNDOM.attributeValue(artistTypeNode, "ID");
            String value = GNDOM.getNodeValue(artistTypeNode);
            artistTypeDescriptorList.add(new GNDescriptor(id, null, value));
        }
        return artistTypeDescriptorList.toArray(new GNDescriptor[artistTypeDescriptorList.size()]);
    }

    //Data model------------------------------------------------------
    private String gnId;
    /**
     * Set only on the success path of parseAlbumSearchResponses. NO_MATCH and ERROR replies return
     * before updating it.
     */
    private String status;
}
