/*
 * Builds the XML fragment for an album-search query from artist, album and track text plus a set
 * of optional flags and values. The constructor stores every input and sets the mode to an empty
 * string. formatXML then builds a QUERY element: it escapes the three text values and appends
 * OPTION blocks made by private helpers, each of which returns an empty string when its flag or
 * value is absent. Cover format, cover size and genre-cover options are added only when the mode
 * is SINGLE_BEST. Extended selections, genre detail and the preferred link source are checked on
 * every call.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

/*
 *  Class that represents an Album Search Query
 */
class GNAlbumSearchQuery extends GNQuery {
    private String artist;
    private String album;
    private String track;
    /**
     * An empty mode means no MODE element is written and the cover-related options are skipped.
     */
    private String searchCmdMode;
    // optional query info
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    private boolean fallbackGenreCoverEnabled;
    private boolean linkExtendedEnabled;
    private boolean artistBiographyExtendedEnabled;
    private boolean reviewExtendedEnabled;
    private boolean artistImageExtendedEnabled;
    private String preferredLinkSource;
    private String genreLevel;

    /*
	 * Constructor for Album Search Query
	 */
    GNAlbumSearchQuery(String artistName, String albumName, String trackName,
                        boolean inlineCoverArtEnabled, String coverArtSizePreference, boolean fallbackGenreCoverEnabled, boolean linkExtendedEnabled,
                       boolean artistBiographyExtendedEnabled, boolean reviewExtendedEnabled, boolean artistImageExtendedEnabled, String preferredLinkSource, String genreLevel) {

        artist = artistName;
        album = albumName;
        track = trackName;
        this.inlineCoverArtEnabled = inlineCoverArtEnabled;
        this.coverArtSizePreference = coverArtSizePreference;
        this.fallbackGenreCoverEnabled = fallbackGenreCoverEnabled;
        this.linkExtendedEnabled = linkExtendedEnabled;
        this.artistBiographyExtendedEnabled = artistBiographyExtendedEnabled;
        this.reviewExtendedEnabled = reviewExtendedEnabled;
        this.artistImageExtendedEnabled = artistImageExtendedEnabled;
        this.preferredLinkSource = preferredLinkSource;
        this.genreLevel = genreLevel;
        // Starting as an empty string rather than null lets formatXML call equals and length on it
        // without a null check.
        searchCmdMode = "";
    }

    @Override
    String formatXML() {
        String coverFormatXML = "";
        String coverSizeXML = "";
        String genreCoverXML = "";

        // Cover format, cover size and genre fallback options are written only in SINGLE_BEST
        // mode; in any other mode their flags do not affect the output.
        if (searchCmdMode.equals("SINGLE_BEST")) {
            coverFormatXML = coverFormatXML();
            coverSizeXML = coverSizeXML();
            genreCoverXML  = genreCoverXML();
        }

        // Null text becomes an empty TEXT element, while non-null text is entity-encoded so
        // characters such as & or < cannot break the XML.
        String artistTextXML = artist == null ? "" : TextUtils.htmlEncode(artist);
        String albumTextXML = album == null ? "" : TextUtils.htmlEncode(album);
        String trackTextXML = track == null ? "" : TextUtils.htmlEncode(track);

        // The output order is fixed: the optional MODE, then the three TEXT elements, then each
        // OPTION block; helpers with nothing to add contribute empty strings.
        return "  <QUERY CMD=\"ALBUM_SEARCH\">" + "\n"
                + (searchCmdMode.length() > 0 ? ("    <MODE>" + searchCmdMode + "</MODE>" + "\n") : "")
                + "    <TEXT TYPE=\"ARTIST\">" + artistTextXML + "</TEXT>" + "\n"
                + "    <TEXT TYPE=\"ALBUM_TITLE\">" + albumTextXML + "</TEXT>" + "\n"
                + "    <TEXT TYPE=\"TRACK_TITLE\">" + trackTextXML + "</TEXT>" + "\n"
                + coverFormatXML + coverSizeXML + genreCoverXML + formatSelectExtendedXML() + formatSelectDetailXML() + preferredLinkSourceXML()
                + "  </QUERY>" + "\n";
    }

    private String coverFormatXML() {
        String coverFormatXML = "";

        if (inlineCoverArtEnabled) {
            coverFormatXML = "<OPTION>\n<" +
                    "PARAMETER>COVER_FORMAT</" +
                    "PARAMETER>\n<VALUE" +
                    ">DATA</VALUE>\n</OPTION>\n";

        }
        return coverFormatXML;
    }

    private String coverSizeXML() {

        String coverSizeXML = "";

        // A null preference omits the option entirely; any other value is placed in VALUE exactly
        // as stored.
        if (coverArtSizePreference != null) {
            coverSizeXML = "<OPTION>\n" +
                    "  <PARAMETER>COVER_SIZE</PARAMETER>\n" +
                    "  <VALUE>" + coverArtSizePreference + "</VALUE>" + "\n" +
                    "</OPTION>" + "\n";
        }

        return coverSizeXML;

    }

    private String genreCoverXML(){

        String genreCoverXML = "";

        if (fallbackGenreCoverEnabled) {
            genreCoverXML = "<OPTION>\n" +
                    "<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n" +
                    "<VALUE>YES" + "</VALUE>\n" +
                    "</OPTION>\n";
        }

        return genreCoverXML;
    }

    /**
     * Joins the enabled extended sections with commas in a fixed order (LINK, ARTIST_BIOGRAPHY,
     * REVIEW, ARTIST_IMAGE). For example, enabling link and review gives the value LINK,REVIEW,
     * and enabling none returns an empty string with no OPTION.
     */
    private String formatSelectExtendedXML() {
        String selectExtendedXML = "";
        if( linkExtendedEnabled ) {
            if (selectExtendedXML.length() > 0) {
                selectExtendedXML += ",LINK";
            } else {
                selectExtendedXML = "LINK";
            }
        }

        if( artistBiographyExtendedEnabled ) {
            if (selectExtendedXML.length() > 0) {
                selectExtendedXML += ",ARTIST_BIOGRAPHY";
            } else {
                selectExtendedXML = "ARTIST_BIOGRAPHY";
            }
        }
        if( reviewExtendedEnabled ) {
            if (selectExtendedXML.length()> 0 ) {
                selectExtendedXML += ",REVIEW";
            } else {
                selectExtendedXML = "REVIEW";
            }
        }
        if( artistImageExtendedEnabled ) {
            if (selectExtendedXML.length() > 0 ) {
                selectExtendedXML += ",ARTIST_IMAGE";
            } else {
                selectExtendedXML = "ARTIST_IMAGE";
            }
        }

        // Wrapping happens only after all four flags are checked, so a single OPTION carries every
        // selected section.
        if( selectExtendedXML.length() > 0 ){
            selectExtendedXML = "<OPTION>\n<" +
                    "PARAMETER>SELECT_EXTENDED</" +
                    "PARAMETER>\n<VALUE" +
                    ">" + selectExtendedXML + "</VALUE>" + "\n" + "</OPTION>" + "\n";
        }

        return selectExtendedXML;
    }

    /**
     * Only a genreLevel of exactly EXTENDED yields a SELECT_DETAIL option with the value
     * GENRE:3LEVEL; any other value, including empty, adds nothing. genreLevel must be non-null
     * because length() is called on it.
     */
    private String formatSelectDetailXML() {
        String selectDetailXML = "";

        if( genreLevel.length() > 0 ){
            if( genreLevel.equals("EXTENDED") ) {
                selectDetailXML = "GENRE:3LEVEL";
            }
        }
        if ( selectDetailXML.length() > 0 ) {
            selectDetailXML = "<OPTION>\n<" +
                    "PARAMETER>SELECT_DETAIL</" +
                    "PARAMETER>\n<VALUE" +
                    ">" + selectDetailXML + "</VALUE>" + "\n" + "</OPTION>" + "\n";
        }

        return selectDetailXML;
    }

    /**
     * Works like coverSizeXML: a non-null preferred link source is sent as the PREFER_XID option
     * value, and null omits the option.
     */
    private String preferredLinkSourceXML(){
        // This local variable shadows the field of the same name, so the field is read through
        // this below.
        String preferredLinkSource = "";
        if (this.preferredLinkSource != null) {
            preferredLinkSource = "<OPTION>\n" +
                    "  <PARAMETER>PREFER_XID</PARAMETER>\n" +
                    "  <VALUE>" + this.preferredLinkSource + "</VALUE>" + "\n" +
                    "</OPTION>" + "\n";
        }

        return  preferredLinkSource;
    }
}
