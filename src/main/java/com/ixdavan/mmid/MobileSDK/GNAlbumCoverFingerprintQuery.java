/*
 * Builds the XML body of an album fingerprint query from a fingerprint element and a set of
 * options captured once in the constructor and only read afterwards. formatXML opens the QUERY
 * element with a MODE, appends the fingerprint's own XML, then asks each private helper in turn
 * for one OPTION block. A helper returns an empty string when its option is off, so formatXML can
 * append all of them unconditionally and still leave out disabled options. Because no field
 * changes after construction, one instance yields the same XML on every call.
 */
package com.ixdavan.mmid.MobileSDK;

//An album cover query, including fingerprinting set of configuration flags for cover art,
//biography, review, and image, image, genre, mood, tempo
class GNAlbumCoverFingerprintQuery extends GNQuery {

    /**
     * Copies every argument into a field with no checks beyond the fingerprint assertion. The
     * level strings are later read with length() and equals(), so genreLevel must never be null.
     * moodLevel and tempoLevel must be non-null when their flag is set. originLevel, eraLevel and
     * artistTypeLevel must all be non-null when any of the origin, era or artist type flags is
     * set.
     */
    GNAlbumCoverFingerprintQuery( GNFingerprintQueryElement fingerprint,
                                  boolean inlineCoverArtEnabled,
                                  String coverArtSizePreference,
                                  boolean fallbackGenreCoverEnabled,
                                  boolean linkExtendedEnabled,
                                  boolean artistBiographyExtendedEnabled,
                                  boolean reviewExtendedEnabled,
                                  boolean artistImageExtendedEnabled,
                                  boolean returnMatchedPositionEnabled,
                                  String preferredLinkSource,
                                  String genreLevel,
                                  String moodLevel,
                                  String tempoLevel,
                                  boolean isSingleBestMatch,
                                  boolean moodFlag,
                                  boolean tempoFlag,
                                  boolean originFlag,
                                  boolean eraFlag,
                                  boolean artistTypeFlag,
                                  boolean twelveToneEnabled,
                                  String originLevel,
                                  String eraLevel,
                                  String artistTypeLevel
                                )
    {
        // The assertion only runs when JVM assertions are enabled. Without it, a null fingerprint
        // would fail later, when formatXML calls fingerprint.formatXML().
        assert (fingerprint != null);

        this.fingerprint = fingerprint;                                 //fingerprint
        this.inlineCoverArtEnabled = inlineCoverArtEnabled;             //cover art
        this.coverArtSizePreference = coverArtSizePreference;

        this.fallbackGenreCoverEnabled = fallbackGenreCoverEnabled;      //generic genre image

        this.linkExtendedEnabled = linkExtendedEnabled;                 //link
        this.preferredLinkSource = preferredLinkSource;

        this.artistBiographyExtendedEnabled = artistBiographyExtendedEnabled;                       //biography
        this.reviewExtendedEnabled = reviewExtendedEnabled;                                         //review
        this.artistImageExtendedEnabled = artistImageExtendedEnabled;                               //artist image
        this.returnMatchedPositionEnabled = returnMatchedPositionEnabled;

        this.isSingleBestMatch = isSingleBestMatch;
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

        this.twelveToneEnabled = twelveToneEnabled;                                        //12tone
    }

    //build XML request
    @Override
    String formatXML() {
        // Mode stays empty unless a single best match is requested, which produces an empty MODE
        // element. With single best, inline cover art picks SINGLE_BEST_COVER and anything else
        // picks SINGLE_BEST.
        String mode = "";
        if (isSingleBestMatch) {
            if (inlineCoverArtEnabled) {
                mode = "SINGLE_BEST_COVER";
            } else {
                mode = "SINGLE_BEST";
            }
        }

        StringBuilder queryStr = new StringBuilder();
        queryStr.append( "\n<QUERY CMD=\"ALBUM_FINGERPRINT\">\n<MODE>" + mode + "</MODE>");
        // The fingerprint writes its own XML right after MODE. The OPTION blocks then follow in a
        // fixed order: cover size, genre cover, extended selection, detail selection, preferred
        // link source, matched position.
        queryStr.append( fingerprint.formatXML() );
        queryStr.append( coverSizeXML() );
        queryStr.append( genreCoverXML() );

        queryStr.append( formatSelectExtendedXML() );
        queryStr.append( formatSelectDetailXML() );
        queryStr.append( preferredLinkSourceXML() );
        queryStr.append( formatReturnMatchedPositionXML() );
        queryStr.append( "</QUERY>" ).append("\n");
        return queryStr.toString();
    }

    /**
     * Adds the RETURN_MATCHED_POSITION option only when it was enabled at construction; otherwise
     * nothing is appended.
     */
    private String formatReturnMatchedPositionXML(){
        if( returnMatchedPositionEnabled ) {
            return "<OPTION>\n<PARAMETER>RETURN_MATCHED_POSITION</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n";
        }
        return "";
    }
    private String coverFormatXML(){
        if(inlineCoverArtEnabled && isSingleBestMatch){
            return "<OPTION>\n<PARAMETER>COVER_FORMAT</PARAMETER>\n<VALUE>DATA</VALUE>\n</OPTION>\n";
        }
        return "";
    }

    /**
     * A null size preference leaves COVER_SIZE out. Any non-null value, even an empty one, is
     * written as given between the VALUE tags.
     */
    private String coverSizeXML() {
        if(coverArtSizePreference != null){
            StringBuilder coverSizeXML = new StringBuilder();
            coverSizeXML.append("<OPTION>\n  <PARAMETER>COVER_SIZE</PARAMETER>\n  <VALUE>").append(coverArtSizePreference).append("</VALUE>").append("\n").append("</OPTION>").append("\n");
            return coverSizeXML.toString();
        }
        return "";
    }
    private String genreCoverXML() {
        if(fallbackGenreCoverEnabled ) {
            return "<OPTION>\n<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n";
        }
        return "";
    }

    /**
     * Builds a comma-separated SELECT_EXTENDED list in a fixed order: COVER, LINK,
     * ARTIST_BIOGRAPHY, REVIEW, ARTIST_IMAGE, MOOD, TEMPO, ARTIST_OET, 12TONESMFMF. Each enabled
     * item gets a leading comma unless the list is still empty. For example, link and mood enabled
     * with nothing else gives LINK,MOOD.
     */
    private String formatSelectExtendedXML() {
        String value = "";
        // COVER is requested only for single-best queries with inline cover art, the same
        // condition that selects the SINGLE_BEST_COVER mode.
        if (inlineCoverArtEnabled && isSingleBestMatch) {
            if (value.length() > 0) {
                value += ",COVER";
            } else {
                value = "COVER";
            }
        }
        if (linkExtendedEnabled) {
            if (value.length() > 0) {
                value += ",LINK";
            } else {
                value = "LINK";
            }
        }
        if (artistBiographyExtendedEnabled) {
            if (value.length() > 0) {
                value += ",ARTIST_BIOGRAPHY";
            } else {
                value = "ARTIST_BIOGRAPHY";
            }
        }
        if (reviewExtendedEnabled) {
            if (value.length() > 0) {
                value += ",REVIEW";
            } else {
                value = "REVIEW";
            }
        }
        if (artistImageExtendedEnabled) {
            if (value.length() > 0) {
                value += ",ARTIST_IMAGE";
            } else {
                value = "ARTIST_IMAGE";
            }
        }
        if (moodFlag) {
            if (value.length() > 0) {
                value += ",MOOD";
            } else {
                value = "MOOD";
            }
        }
        if (tempoFlag) {
            if (value.length() > 0) {
                value += ",TEMPO";
            } else {
                value = "TEMPO";
            }
        }
        // Origin, era and artist type share one ARTIST_OET item, added once however many of the
        // three flags are set.
        if (originFlag || eraFlag || artistTypeFlag) {
            if (value.length() > 0) {
                value += ",ARTIST_OET";
            } else {
                value = "ARTIST_OET";
            }
        }
        if (twelveToneEnabled) {
            if (value.length() > 0) {
                value += ",12TONESMFMF";
            } else {
                value = "12TONESMFMF";
            }
        }
        // With no items enabled, the whole OPTION block is omitted rather than sending an empty
        // VALUE.
        if (value.length() > 0) {
            StringBuilder extendedXML = new StringBuilder();
            extendedXML.append("<OPTION>\n<PARAMETER>SELECT_EXTENDED</PARAMETER>\n<VALUE>" + value + "</VALUE>")
                    .append("\n").append("</OPTION>").append("\n");
            return extendedXML.toString();
        }
        return "";
    }

    /**
     * Builds SELECT_DETAIL from the level strings. Only the exact value EXTENDED adds an item; any
     * other value, including an empty string, leaves it out. Example: genreLevel EXTENDED,
     * moodFlag true and moodLevel EXTENDED give GENRE:3LEVEL,MOOD:2LEVEL.
     */
    private String formatSelectDetailXML() {
        String valueStr = "";
        // Genre detail has no enabling flag, so it depends on genreLevel alone.
        if (genreLevel.length() > 0 && genreLevel.equals("EXTENDED")) {
            valueStr = "GENRE:3LEVEL";
        }
        // Mood and tempo detail need both the flag and an EXTENDED level. An EXTENDED level with
        // its flag off has no effect.
        if (moodFlag) {
            if (moodLevel.length() > 0 && moodLevel.equals("EXTENDED")) {
                if (valueStr.length() > 0) {
                    valueStr += ",MOOD:2LEVEL";
                } else {
                    valueStr = "MOOD:2LEVEL";
                }
            }
        }
        if (tempoFlag) {
            if (tempoLevel.length() > 0 && tempoLevel.equals("EXTENDED")) {
                if (valueStr.length() > 0) {
                    valueStr += ",TEMPO:3LEVEL";
                } else {
                    valueStr = "TEMPO:3LEVEL";
                }
            }
        }
        // One shared gate covers all three artist levels: any one flag makes all three levels
        // count. For example, eraFlag alone with originLevel EXTENDED still adds
        // ARTIST_ORIGIN:4LEVEL.
        if (originFlag || eraFlag || artistTypeFlag) {
            if (originLevel.length() > 0 && originLevel.equals("EXTENDED")) {
                if (valueStr.length() > 0) {
                    valueStr += ",ARTIST_ORIGIN:4LEVEL";
                } else {
                    valueStr = "ARTIST_ORIGIN:4LEVEL";
                }
            }
            if (eraLevel.length() > 0 && eraLevel.equals("EXTENDED")) {
                if (valueStr.length() > 0) {
                    valueStr += ",ARTIST_ERA:2LEVEL";
                } else {
                    valueStr = "ARTIST_ERA:2LEVEL";
                }
            }

            if (artistTypeLevel.length() > 0 && artistTypeLevel.equals("EXTENDED")) {
                if (valueStr.length() > 0) {
                    valueStr += ",ARTIST_TYPE:2LEVEL";
                } else {
                    valueStr = "ARTIST_TYPE:2LEVEL";
                }
            }
        }

        if (valueStr.length() > 0) {
            StringBuilder detailXML = new StringBuilder();
            detailXML.append("<OPTION>\n<PARAMETER>SELECT_DETAIL</PARAMETER>\n<VALUE>" + valueStr + "</VALUE>")
                    .append("\n").append("</OPTION>").append("\n");
            return detailXML.toString();
        }
        return "";
    }

    /**
     * A null preference leaves PREFER_XID out; otherwise its value is written unchanged.
     */
    private String preferredLinkSourceXML() {
        if(preferredLinkSource != null){
                StringBuilder linkSourceXML = new StringBuilder();
                linkSourceXML.append("<OPTION>\n  <PARAMETER>PREFER_XID</PARAMETER>\n  <VALUE>").append(preferredLinkSource).append("</VALUE>").append("\n").append("</OPTION>").append("\n");
                return linkSourceXML.toString();
        }
        return "";
    }

    //Data models----------------------------------------------------------------------------------------------
    private GNFingerprintQueryElement fingerprint;

    //cover
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;

    //cover fallback genre
    private boolean fallbackGenreCoverEnabled;

    //biography, review, artist image
    private boolean linkExtendedEnabled;
    private boolean artistBiographyExtendedEnabled;
    private boolean reviewExtendedEnabled;
    private boolean artistImageExtendedEnabled;
    private String preferredLinkSource;
    //matched position
    private boolean returnMatchedPositionEnabled;
    //mode
    private boolean isSingleBestMatch;

    //Mood, Genre, Tempo levels
    private String moodLevel;
    /**
     * Compared against EXTENDED in formatSelectDetailXML, where genreLevel is read regardless of
     * any flag.
     */
    private String genreLevel;
    private String tempoLevel;

    /**
     * Each of these flags adds its own item to SELECT_EXTENDED and also lets its level string
     * reach SELECT_DETAIL.
     */
    private boolean moodFlag;
    private boolean tempoFlag;

    /**
     * Any one of these three flags adds ARTIST_OET and enables the EXTENDED checks on all three
     * level strings below.
     */
    private boolean originFlag;
    private boolean eraFlag;
    private boolean artistTypeFlag;
    private String originLevel;
    private String eraLevel;
    private String artistTypeLevel;

    //12tone
    private boolean twelveToneEnabled;
}
