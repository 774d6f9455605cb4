/*
 * Adds a file identifier to the album match data held by GNSearchResponse; every other constructor
 * argument except matchScore and matchInfo goes to the superclass constructor.
 */
package com.ixdavan.mmid.MobileSDK;

/*
 GNSearchResponse instances make up GNSearchResult data.
 */

public class GNAlbumIDSearchResponse extends GNSearchResponse
{
    /**
     * Protected, so subclasses can read it directly; only the constructor here assigns it.
     */
    protected String fileIdent ;

    /**
     * Package-private, so responses are created only by code in this package.
     */
    GNAlbumIDSearchResponse(String uid, String albumGNId, String trackGNId, String artistGNID, String albumTitle, String trackTitle, String trackNumber,
                        String artist, String multiTrackArtist, String artistOrigin, String albumArtist, String year, GNCoverArt coverArt, String genre,
                        String recordLabel, String matchScore, String matchInfo, GNLinkData[] nonDigitalLinks, GNLinkData[] digitalLinks, String mood, String mood3Level,
                        String tempo, String tempo3Level, String origin, String era, String artistType, GNDescriptor[] originDesc, GNDescriptor[] eraDesc,
                        GNDescriptor[] artistTypeDesc, GNDescriptor[] mood1Level, GNDescriptor[] mood2Level, GNDescriptor[] mood3LevelED, GNDescriptor[] tempo1Level, GNDescriptor[] tempo3LevelED,
                        GNDescriptor[] originDesc3Level, GNDescriptor[] eraDesc2Level, GNDescriptor[] artistTypeDepthDesc, String fileIdent, GNTwelveToneSMFMF twelveToneSMFMF, boolean isFingerprintResult, String tui)
    {
        super(uid, albumGNId, trackGNId, artistGNID, albumTitle, trackTitle, trackNumber, artist, multiTrackArtist,
                artistOrigin, albumArtist, year, coverArt, genre, recordLabel, nonDigitalLinks, digitalLinks,
                mood, mood3Level, tempo, tempo3Level, origin, era, artistType, originDesc, eraDesc, artistTypeDesc,
                mood1Level, mood2Level, mood3LevelED, tempo1Level, tempo3LevelED, originDesc3Level, eraDesc2Level,
                artistTypeDepthDesc, twelveToneSMFMF, isFingerprintResult, tui);
        // Runs after the superclass is set up; GNAssert.Assert gets the check that fileIdent is
        // neither null nor empty, and then the value is stored.
        GNAssert.Assert((fileIdent != null && !fileIdent.equals("")), "file ident is null or blank");
        this.fileIdent = fileIdent;
    }

    public String getFileIdent()
    {
        return this.fileIdent;
    }
}
