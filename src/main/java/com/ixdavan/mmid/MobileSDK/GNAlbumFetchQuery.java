/*
 * Builds the XML text of an album fetch request: one QUERY element with CMD ALBUM_FETCH, holding
 * the album id and a series of OPTION elements. The constructor stores every setting once.
 * formatXML then asks each private helper for its OPTION block and joins them in a fixed order. A
 * helper returns an empty string when its setting is off or null, so an option with nothing to
 * send leaves no trace in the output.
 */
package com.ixdavan.mmid.MobileSDK;

class GNAlbumFetchQuery extends GNQuery {
    /**
     * Album id sent in GN_ID; a null id becomes an empty element, not an error.
     */
    private String gnId;
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    private boolean fallbackGenreCoverEnabled;
    private boolean linkExtendedEnabled;
    private boolean artistBiographyExtendedEnabled;
    private boolean reviewExtendedEnabled;
    private boolean artistImageExtendedEnabled;
    private String preferredLinkSource;
    private String moodLevel;
    private String genreLevel;
    private String tempoLevel;
    private boolean moodFlag;
    private boolean tempoFlag;
    private boolean originFlag;
    private boolean eraFlag;
    private boolean artistTypeFlag;
    private String originLevel;
    private String eraLevel;
    private String artistTypeLevel;
    private boolean isTwelveToneEnabled;

    /**
     * The arguments are positional and genreLevel comes before moodLevel here, the reverse of the
     * field order, so a caller that swaps them silently moves genre detail onto mood.
     */
    GNAlbumFetchQuery(String gnId, boolean inlineCoverArtEnabled, String coverArtSizePreference, boolean fallbackGenreCoverEnabled, boolean linkExtendedEnabled, boolean artistBiographyExtendedEnabled, boolean reviewExtendedEnabled, boolean artistImageExtendedEnabled, String preferredLinkSource, String genreLevel, String moodLevel, String tempoLevel, boolean moodFlag, boolean tempoFlag, boolean originFlag, boolean eraFlag, boolean artistTypeFlag, String originLevel, String eraLevel, String artistTypeLevel, boolean isTwelveToneEnabled) {
        this.gnId = gnId;
        this.inlineCoverArtEnabled = inlineCoverArtEnabled;
        this.coverArtSizePreference = coverArtSizePreference;
        this.fallbackGenreCoverEnabled = fallbackGenreCoverEnabled;
        this.linkExtendedEnabled = linkExtendedEnabled;
        this.artistBiographyExtendedEnabled = artistBiographyExtendedEnabled;
        this.reviewExtendedEnabled = reviewExtendedEnabled;
        this.artistImageExtendedEnabled = artistImageExtendedEnabled;
        this.preferredLinkSource = preferredLinkSource;
        this.moodLevel = moodLevel;
        this.genreLevel = genreLevel;
        this.tempoLevel = tempoLevel;
        this.moodFlag = moodFlag;
        this.tempoFlag = tempoFlag;
        this.originFlag = originFlag;
        this.eraFlag = eraFlag;
        this.artistTypeFlag = artistTypeFlag;
        this.originLevel = originLevel;
        this.eraLevel = eraLevel;
        this.artistTypeLevel = artistTypeLevel;
        this.isTwelveToneEnabled = isTwelveToneEnabled;
    }

    /**
     * The blocks always appear in this order: GN_ID, COVER_SIZE, FALLBACK_GENRECOVER,
     * SELECT_EXTENDED, SELECT_DETAIL, RETURN_COVER, PREFER_XID. With no options set, the result
     * holds only the QUERY tags and GN_ID.
     */
    @Override
    String formatXML() {
        // Inline cover format option is built but not added to the query
        coverFormatXML();
        // Option that includes coversize if applied
        String covSizeOption = coverSizeXML();
        // Option that returns GenreCover fallbacked Coverart
        String geCoverOption = genreCoverXML();
        // If GnId is null, just use an empty string
        String id = gnId == null ? "" : gnId;

        String albumFetch = "  <QUERY CMD=\"ALBUM_FETCH\">\n" + "    <GN_ID>" + id + "</GN_ID>" + "\n"
                + covSizeOption + geCoverOption + formatSelectExtendedXML() + formatSelectDetailXML() + formatReturnCoverXML() + preferredLinkSourceXML() + "  </QUERY>" + "\n";

        return albumFetch;
    }

    private String coverFormatXML() {
        if (inlineCoverArtEnabled) {
            return "<OPTION>\n<PARAMETER>COVER_FORMAT</PARAMETER>\n<VALUE>DATA</VALUE>\n</OPTION>\n";
        } else
            return "";
    }

    /**
     * The same inlineCoverArtEnabled flag that coverFormatXML reads decides this block, so
     * RETURN_COVER YES is sent whenever inline cover art is on.
     */
    private String formatReturnCoverXML() {
        if (inlineCoverArtEnabled) {
            return "<OPTION>\n<PARAMETER>RETURN_COVER</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n";
        } else
            return "";
    }

    /**
     * The size value is inserted as given, so any non-null string, even an empty one, produces a
     * COVER_SIZE option.
     */
    private String coverSizeXML() {
        if (coverArtSizePreference != null) {
            return "<OPTION>\n" + "  <PARAMETER>COVER_SIZE</PARAMETER>\n" + "  <VALUE>" + coverArtSizePreference
                    + "</VALUE>" + "\n" + "</OPTION>" + "\n";
        } else
            return "";
    }

    private String genreCoverXML() {
        if (fallbackGenreCoverEnabled) {
            return "<OPTION>\n<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n";
        } else
            return "";
    }

    /**
     * Collects the enabled data groups into one comma-separated list in a fixed order. Each step
     * adds a comma only when the list already has an entry. For example, with link and mood on and
     * everything else off, the value is "LINK,MOOD".
     */
    private String formatSelectExtendedXML() {
        String selectExtended = "";
        if (this.linkExtendedEnabled) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",LINK";
            else
                selectExtended = "LINK";
        }
        if (this.artistBiographyExtendedEnabled) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",ARTIST_BIOGRAPHY";
            else
                selectExtended = "ARTIST_BIOGRAPHY";
        }
        if (this.reviewExtendedEnabled) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",REVIEW";
            else
                selectExtended = "REVIEW";
        }
        if (this.artistImageExtendedEnabled) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",ARTIST_IMAGE";
            else
                selectExtended = "ARTIST_IMAGE";
        }
        if (this.moodFlag) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",MOOD";
            else
                selectExtended = "MOOD";
        }
        if (this.tempoFlag) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",TEMPO";
            else
                selectExtended = "TEMPO";
        }

        // Origin, era and artist type share the single ARTIST_OET token, so it is added once even
        // when all three flags are set.
        if (this.originFlag || this.eraFlag || this.artistTypeFlag) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",ARTIST_OET";
            else
                selectExtended = "ARTIST_OET";
        }

        if (this.isTwelveToneEnabled) {
            if (selectExtended.length() > 0)
                selectExtended = selectExtended + ",12TONESMFMF";
            else
                selectExtended = "12TONESMFMF";
        }

        // When no group is enabled, the whole SELECT_EXTENDED option is left out rather than sent
        // with an empty value.
        if (selectExtended.length() > 0) {
            return "<OPTION>\n<PARAMETER>SELECT_EXTENDED</PARAMETER>\n<VALUE>" + selectExtended + "</VALUE>" + "\n"
                    + "</OPTION>" + "\n";
        } else {
            return "";
        }
    }

    /**
     * Builds the SELECT_DETAIL list in the same comma-joining way, from the level strings. Only
     * the exact, case-sensitive value "EXTENDED" adds an entry. Each level string that is read
     * must be non-null, because length() is called on it.
     */
    private String formatSelectDetailXML() {
        String selectDetail = "";
        // Genre detail needs no flag: it depends only on genreLevel.
        if (this.genreLevel.length() > 0 && this.genreLevel.equals("EXTENDED")) {
            selectDetail = "GENRE:3LEVEL";
        }

        // moodLevel is read only when moodFlag is set, so a mood level of "EXTENDED" has no effect
        // while mood is off. The tempo step below follows the same rule.
        if (this.moodFlag) {
            if (this.moodLevel.length() > 0 && this.moodLevel.equals("EXTENDED")) {
                if (selectDetail.length() > 0)
                    selectDetail = selectDetail + ",MOOD:2LEVEL";
                else
                    selectDetail = "MOOD:2LEVEL";
            }
        }

        if (this.tempoFlag) {
            if (this.tempoLevel.length() > 0 && this.tempoLevel.equals("EXTENDED")) {
                if (selectDetail.length() > 0)
                    selectDetail = selectDetail + ",TEMPO:3LEVEL";
                else
                    selectDetail = "TEMPO:3LEVEL";
            }
        }

        // Any one of the three flags unlocks all three level checks. For example, with only
        // eraFlag set and originLevel "EXTENDED", ARTIST_ORIGIN:4LEVEL is still added.
        if (this.originFlag || this.eraFlag || this.artistTypeFlag) {
            if (this.originLevel.length() > 0 && this.originLevel.equals("EXTENDED")) {
                if (selectDetail.length() > 0)
                    selectDetail = selectDetail + ",ARTIST_ORIGIN:4LEVEL";
                else
                    selectDetail = "ARTIST_ORIGIN:4LEVEL";
            }

            if (this.eraLevel.length() > 0 && this.eraLevel.equals("EXTENDED")) {
                if (selectDetail.length() > 0)
                    selectDetail = selectDetail + ",ARTIST_ERA:2LEVEL";
                else
                    selectDetail = "ARTIST_ERA:2LEVEL";
            }

            if (this.artistTypeLevel.length() > 0 && this.artistTypeLevel.equals("EXTENDED")) {
                if (selectDetail.length() > 0)
                    selectDetail = selectDetail + ",ARTIST_TYPE:2LEVEL";
                else
                    selectDetail = "ARTIST_TYPE:2LEVEL";
            }
        }

        // Example: genreLevel "EXTENDED", tempoFlag on with tempoLevel "EXTENDED", and moodFlag
        // off give the value "GENRE:3LEVEL,TEMPO:3LEVEL".
        if (selectDetail.length() > 0) {
            return "<OPTION>\n<PARAMETER>SELECT_DETAIL</PARAMETER>\n<VALUE>" + selectDetail + "</VALUE>" + "\n" + "</OPTION>"
                    + "\n";
        } else {
            return "";
        }

    }

    /**
     * Like coverSizeXML, this emits the value unchanged whenever preferredLinkSource is non-null,
     * and emits nothing for null.
     */
    private String preferredLinkSourceXML() {
        if (preferredLinkSource != null) {
            return "<OPTION>\n" + "  <PARAMETER>PREFER_XID</PARAMETER>\n" + "  <VALUE>" + preferredLinkSource
                    + "</VALUE>" + "\n" + "</OPTION>" + "\n";
        } else
            return "";
    }
}
