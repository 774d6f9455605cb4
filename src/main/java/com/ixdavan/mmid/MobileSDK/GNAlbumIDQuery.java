/*
 * Builds the XML request body for an album lookup from a list of GNAlbumIdAttributes. The
 * constructor captures the list, the GNConfig, the shared GNAlbumIDSearchResult and each output
 * option as given. formatXML then picks either a single-file ALBUM_FINGERPRINT query or a
 * multi-file ALBUMID query. For ALBUMID, formateFileXML writes one FILEINFO block per file; a file
 * with nothing usable gets an error entry on the result instead of a block. Both query kinds end
 * with the same option blocks from the private helpers, always in this order: cover size, fallback
 * genre cover, SELECT_EXTENDED, SELECT_DETAIL, then link source preference.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

import java.util.ArrayList;

/*
 * Class for querying the Ixdavan Music ID database.
 */

class GNAlbumIDQuery extends GNQuery
{
    /**
     * Supplies the query-preference booleans read in formateFileXML and the debug log written when
     * a file has no usable data.
     */
    GNConfig config;
    /**
     * Shared with the caller; formateFileXML adds per-file errors to it while the XML is being
     * built, so errors exist before any request is sent.
     */
    GNAlbumIDSearchResult result;
    // Used for albums
    boolean doAlbumFingerPrintQueryFlag;
    /**
     * The empty list made here is replaced by the constructor's argument, so the caller's own list
     * is the one read.
     */
    ArrayList<GNAlbumIdAttributes> attributesList = new ArrayList<GNAlbumIdAttributes>();

    private boolean linkExtendedEnabled;
    /**
     * Selects the SINGLE_BEST_COVER mode for fingerprint queries and adds COVER to the
     * SELECT_EXTENDED value.
     */
    private boolean inInlineCoverArtArtEnabled;
    /**
     * When null, no COVER_SIZE option is written; otherwise the string goes into the VALUE element
     * as given, without escaping.
     */
    private String coverArtSizePreference;
    /**
     * When null, no PREFER_XID option is written; otherwise it is inserted as given.
     */
    private String preferredLinkSource;
    private boolean fallbackGenreCoverEnabled;
    private boolean artistBiographyExtendedEnabled;
    private boolean reviewExtendedEnabled;
    private boolean artistImageExtendedEnabled;

    private boolean moodFlag;
    private boolean tempoFlag;

    /**
     * Compared with "EXTENDED" in formatSelectDetailXML; genreLevel is read there on every call
     * and the other levels whenever their flags allow, so those must be non-null.
     */
    private String moodLevel;
    private String genreLevel;
    private String tempoLevel;
    private boolean originFlag;
    private boolean eraFlag;
    private boolean artistTypeFlag;
    private String originLevel;
    private String eraLevel;
    private String artistTypeLevel;

    /**
     * Adds 12TONESMFMF to the SELECT_EXTENDED value.
     */
    boolean isTwelveToneEnabled;

    /**
     * Stores each argument as passed, with no checks; the origin, era and artistType arguments are
     * the level strings for those attributes.
     */
    public GNAlbumIDQuery(boolean doAlbumFP,
                          ArrayList<GNAlbumIdAttributes> list,
                          GNConfig gnConfig,
                          GNAlbumIDSearchResult gnResult,
                          boolean linkExtended,
                          boolean coverArtExtended,
                          String coverArtSizePref,
                          String preferredLinkSrc,
                          boolean fallbackGenreCoverArt,
                          boolean artistBiographyExtended,
                          boolean reviewExtended,
                          boolean artistImageExtended,
                          boolean moodFlag,
                          boolean tempoFlag,
                          String moodLevel,
                          String genreLevel,
                          String tempoLevel,
                          boolean originFlag,
                          boolean eraFlag,
                          boolean artistTypeFlag,
                          boolean isTwelveToneEnabled,
                          String origin,
                          String era,
                          String artistType)
    {
        this.doAlbumFingerPrintQueryFlag = doAlbumFP;
        this.attributesList = list;
        this.config = gnConfig;
        this.result = gnResult;

        this.linkExtendedEnabled = linkExtended;
        this.inInlineCoverArtArtEnabled = coverArtExtended;
        this.coverArtSizePreference = coverArtSizePref;
        this.fallbackGenreCoverEnabled = fallbackGenreCoverArt;
        this.preferredLinkSource = preferredLinkSrc;
        this.artistBiographyExtendedEnabled = artistBiographyExtended;
        this.reviewExtendedEnabled = reviewExtended;
        this.artistImageExtendedEnabled = artistImageExtended;
        
        this.moodLevel = moodLevel;
         this.genreLevel = genreLevel;
         this.tempoLevel = tempoLevel;
         this.moodFlag = moodFlag;
         this.tempoFlag = tempoFlag;

         this.originFlag = originFlag;
         this.eraFlag = eraFlag;
         this.artistTypeFlag = artistTypeFlag;
         this.originLevel = origin;
         this.eraLevel = era;
         this.artistTypeLevel = artistType;

        this.isTwelveToneEnabled = isTwelveToneEnabled;
    }

    /**
     * Returns the whole QUERY element, or an empty string when there is nothing to send: the
     * fingerprint flag with more than one file, or no file that yields a FILEINFO block.
     */
    String formatXML()
    {
        String fileXML = "";
        String fingerPrintQueryXML = "";

        //Album fingerprint query
        if (this.doAlbumFingerPrintQueryFlag && this.attributesList.size() > 1)
            return "";

        // Fingerprint mode needs the flag, exactly one file and non-empty fingerprint data; with
        // the flag set but that one file lacking data, control falls through to the ALBUMID path
        // below.
        if (this.attributesList.size() == 1 && !this.attributesList.get(0).getFingerprintData().equals("") && this.doAlbumFingerPrintQueryFlag)
        {
            GNMIDFileFingerprintQueryElement mediaIDFile = new GNMIDFileFingerprintQueryElement(this.attributesList.get(0).getFingerprintData());

            // The mode tag asks for the single best match, with cover art inline when cover art is
            // enabled.
            String modeTag = (this.inInlineCoverArtArtEnabled) ? "SINGLE_BEST_COVER" : "SINGLE_BEST";
            fingerPrintQueryXML = "<MODE>" + modeTag + "</MODE>" + mediaIDFile.formatXML();

            String header = "\n<QUERY CMD=\"ALBUM_FINGERPRINT\">";
            String fileData = fingerPrintQueryXML;
            String coverSizeXML = this.coverSizeXML();
            String genreCoverXML = this.genreCoverXML();
            String selectDetailExtendedXML =  this.formatSelectExtendedXML();
            String detailSelectXML = this.formatSelectDetailXML();
            String preferredLinkSourceXML = this.preferredLinkSourceXML();
            String footer = "</QUERY>";
            String end = "\n";


            return header + fileData + coverSizeXML + genreCoverXML + selectDetailExtendedXML + detailSelectXML + preferredLinkSourceXML + footer + end;
        }

        // Files that produce an empty string are left out; formateFileXML has already logged them
        // and added them to the result's error list.
        for (int i = 0; i < this.attributesList.size(); i++)
        {
            String xml = formateFileXML(this.attributesList.get(i), i + 1);

            if (!xml.equals(""))
                fileXML += xml;
        }

        // Every file lacked data, for example an empty list, so no request is built; the caller
        // gets an empty string and any errors on the result.
        if(fileXML.equals(""))
            return "";

        String header = "\n<QUERY CMD=\"ALBUMID\">";
        String files = fileXML;
        String imageSize = this.coverSizeXML();
        String genreCoverXML = this.genreCoverXML();
        String selectDetailExtendedXML =  this.formatSelectExtendedXML();
        String detailSelectXML = this.formatSelectDetailXML();
        String preferredLinkSourceXML = this.preferredLinkSourceXML();
        String footer = "</QUERY>";
        String end = "\n";

        return header + files + imageSize + genreCoverXML + selectDetailExtendedXML + detailSelectXML + preferredLinkSourceXML + footer + end;
    }

    /**
     * Builds one FILEINFO block from whichever sources GNConfig enables: GN_ID, fingerprint and
     * tag text (artist, album title, track title). Text values go through TextUtils.htmlEncode;
     * fingerprint data is handed unescaped to GNMIDFileFingerprintQueryElement.
     */
    String formateFileXML(GNAlbumIdAttributes attributes, int ident)
    {
        String gnIdELement = "";
        String fingerPrintEL = "";
        String albumTitleEL = "";
        String artistEL = "";
        String trackTitleEL = "";

        if (this.config.getBooleanProperty("content.albumId.queryPreference.useGN_ID"))
            gnIdELement = TextUtils.htmlEncode(attributes.getGnId());

        if (this.config.getBooleanProperty("content.albumId.queryPreference.useFingerprint"))
            fingerPrintEL = attributes.getFingerprintData();

        if (this.config.getBooleanProperty("content.albumId.queryPreference.useTagData"))
        {
            albumTitleEL = TextUtils.htmlEncode(attributes.getAlbumTitle());
            artistEL = TextUtils.htmlEncode(attributes.getArtist());
            trackTitleEL = TextUtils.htmlEncode(attributes.getTrackTitle());
        }

        // Every enabled source is empty, or none is enabled, so the file is reported rather than
        // queried; the attribute's own error message is used when set, otherwise a generic one.
        if (gnIdELement.equals("") && fingerPrintEL.equals("") && albumTitleEL.equals("") && artistEL.equals("") && trackTitleEL.equals(""))
        {
            String errorDes = attributes.getErrorMsg();

            if (errorDes.equals(""))
            {
                errorDes = "No data available for query.";
                this.config.appendToDebugLog("No data for query.");
            }
            else
            {
                this.config.appendToDebugLog(errorDes);
            }

            ArrayList<GNAlbumIDFileError> errorResponse;

            if (this.result.getErrorResponses() == null)
                errorResponse = new ArrayList<GNAlbumIDFileError>();
            else
                errorResponse = this.result.getErrorResponses();

            errorResponse.add(new GNAlbumIDFileError(errorDes, "", attributes.getIdentifier()));

            // getErrorResponses returns a new empty list when none is stored, so the list has to
            // be set back on the result for the new entry to persist.
            this.result.setErrorResponses(errorResponse);

            return "";
        }

        String filePath = attributes.getFilePath();

        // An empty path stays empty, which still produces an empty FILENAME element.
        if (!filePath.equals(""))
        {
            // Strip the file extension, if there is one
            int extensionIndex = filePath.lastIndexOf('.');
            // Cuts at the last dot anywhere in the path: "Music/song.mp3" becomes "Music/song",
            // and a path with no dot is kept whole.
            if (extensionIndex >= 0)
                filePath = filePath.substring(0, extensionIndex);
            filePath = TextUtils.htmlEncode(filePath);
        }

        String identifier = TextUtils.htmlEncode(attributes.getIdentifier());
        String header = "\n<FILEINFO IDENT=\"" + identifier + "\">";

        header  = header + "\n";
        // Each part is wrapped in its tag only when non-empty, so disabled or blank sources leave
        // no element, while the FILENAME element is always written.
        gnIdELement = (gnIdELement.equals("")) ? "" : "<GN_ID>" + gnIdELement + "</GN_ID>";
        artistEL = (artistEL.equals("")) ? "" : "<TEXT TYPE=\"ARTIST\">" + artistEL + "</TEXT>";

        albumTitleEL = (albumTitleEL.equals("")) ? "" : "<TEXT TYPE=\"ALBUM_TITLE\">" + albumTitleEL + "</TEXT>";
        trackTitleEL = (trackTitleEL.equals("")) ? "" : "<TEXT TYPE=\"TRACK_TITLE\">" + trackTitleEL + "</TEXT>";

        GNMIDFileFingerprintQueryElement mediaIDFile = new GNMIDFileFingerprintQueryElement(fingerPrintEL);
        fingerPrintEL = (fingerPrintEL.equals("")) ? "" : mediaIDFile.formatXML();

        String content = gnIdELement + artistEL + "\n" + albumTitleEL + "\n"+ trackTitleEL +"\n" + fingerPrintEL + "\n"
                + "<TEXT TYPE=\"FILENAME\">" + filePath + "</TEXT>";

        String footer = "</FILEINFO>";
        String end = "\n";

        return header + content + footer + end;
    }

    /**
     * Writes the FALLBACK_GENRECOVER option with value YES only when that flag is set; otherwise
     * returns an empty string.
     */
    private String genreCoverXML()
    {
        String genreCoverXML = "";

        if (this.fallbackGenreCoverEnabled)
        {
            String fallbackgenreCVStaXML = "<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>";
            String yesXML = "<VALUE>YES</VALUE>";
            genreCoverXML = "<OPTION>\n" + fallbackgenreCVStaXML + "\n" + yesXML + "\n" + "</OPTION>\n";
        }
        return genreCoverXML;
    }

    private String coverSizeXML()
    {
        String imageSize = "";

        if (this.coverArtSizePreference != null)
        {
            String header = "<OPTION>";
            String parameter = "  <PARAMETER>COVER_SIZE</PARAMETER>";
            String valueHeader = "  <VALUE>";
            String value = this.coverArtSizePreference;
            String valueFooter = "</VALUE>";
            String newLine = "\n";
            String footer = "</OPTION>";

            imageSize = header + newLine + parameter + newLine + valueHeader + value + valueFooter + newLine + footer + newLine;
        }

        return imageSize;
    }

    private String preferredLinkSourceXML()
    {
        String  preferredLinkSource = "";

        if (this.preferredLinkSource != null)
        {
            String header = "<OPTION>";
            String parameter = "  <PARAMETER>PREFER_XID</PARAMETER>";
            String valueHeader = "  <VALUE>";
            String value = this.preferredLinkSource;
            String valueFooter = "</VALUE>";
            String newLine = "\n";
            String footer = "</OPTION>";

            preferredLinkSource = header + newLine + parameter + newLine + valueHeader + value + valueFooter + newLine + footer + newLine;
        }

        return preferredLinkSource;
    }

    /**
     * Joins the enabled extras into one comma-separated SELECT_EXTENDED value in a fixed order:
     * cover art plus tempo gives "COVER,TEMPO". With nothing enabled it returns an empty string,
     * so no empty option is sent.
     */
    private String formatSelectExtendedXML()
    {
        String xmlString = "";

        if (this.inInlineCoverArtArtEnabled)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",COVER";
            else
                xmlString = "COVER";
        }

        if (this.linkExtendedEnabled)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",LINK";
            else
                xmlString = "LINK";
        }

        if (this.artistBiographyExtendedEnabled)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",ARTIST_BIOGRAPHY";
            else
                xmlString = "ARTIST_BIOGRAPHY";
        }

        if (this.reviewExtendedEnabled)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",REVIEW";
            else
                xmlString = "REVIEW";
        }

        if (this.artistImageExtendedEnabled)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",ARTIST_IMAGE";
            else
                xmlString = "ARTIST_IMAGE";
        }
        if (this.moodFlag)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",MOOD";
            else
                xmlString = "MOOD";
        }

        if (this.tempoFlag)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",TEMPO";
            else
                xmlString = "TEMPO";
        }

        // ARTIST_OET is added only once, when any of the origin, era or artist-type flags is set.
        if ((originFlag )||(eraFlag ) ||(artistTypeFlag ))
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",ARTIST_OET";
            else
                xmlString = "ARTIST_OET";

        }

        if (this.isTwelveToneEnabled)
        {
            if (xmlString.length() > 0)
                xmlString = xmlString + ",12TONESMFMF";
            else
                xmlString = "12TONESMFMF";
        }

        if (xmlString.length() > 0)
            return  "<OPTION>\n<PARAMETER>SELECT_EXTENDED</PARAMETER>\n<VALUE>" + xmlString + "</VALUE>\n" + "</OPTION>\n";
        else
            return  "";
    }

    /**
     * Builds the SELECT_DETAIL value from level strings equal to "EXTENDED". Genre is checked with
     * no flag; mood, tempo and the artist attributes only when their flags allow. For example,
     * genreLevel and tempoLevel "EXTENDED" with tempoFlag set give "GENRE:3LEVEL,TEMPO:3LEVEL".
     */
    private String formatSelectDetailXML()
    {
        String xmlString = "";

        if (genreLevel.length() > 0 && genreLevel.equals("EXTENDED"))
            xmlString = "GENRE:3LEVEL";



        if (moodFlag)
        {
            if (moodLevel.length() > 0 && moodLevel.equals("EXTENDED"))
            {
                if (xmlString.length() > 0)
                    xmlString = xmlString + ",MOOD:2LEVEL";
                else
                    xmlString = "MOOD:2LEVEL";
            }
        }

        if (tempoFlag)
        {
            if (tempoLevel.length() > 0 && tempoLevel.equals("EXTENDED"))
            {
                if (xmlString.length() > 0)
                    xmlString = xmlString + ",TEMPO:3LEVEL";
                else
                    xmlString = "TEMPO:3LEVEL";
            }
        }

        // Inside this block each of origin, era and artist type is judged by its level alone, so
        // an EXTENDED origin level is added even when only eraFlag is set.
        if ((originFlag )||(eraFlag ) ||(artistTypeFlag ))
        {
            if (originLevel.length() > 0 && originLevel.equals("EXTENDED"))
            {
                if (xmlString.length() > 0)
                    xmlString = xmlString + ",ARTIST_ORIGIN:4LEVEL";
                else
                    xmlString = "ARTIST_ORIGIN:4LEVEL";
            }

            if (eraLevel.length() > 0 && eraLevel.equals("EXTENDED"))
            {
                if (xmlString.length() > 0)
                    xmlString = xmlString + ",ARTIST_ERA:2LEVEL";
                else
                    xmlString = "ARTIST_ERA:2LEVEL";
            }

            if (artistTypeLevel.length() > 0 && artistTypeLevel.equals("EXTENDED"))
            {
                if (xmlString.length() > 0)
                    xmlString = xmlString + ",ARTIST_TYPE:2LEVEL";
                else
                    xmlString = "ARTIST_TYPE:2LEVEL";
            }

        }

        if (xmlString.length() > 0){
            return "<OPTION>\n<PARAMETER>SELECT_DETAIL</PARAMETER>\n<VALUE>" + xmlString + "</VALUE>\n" + "</OPTION>\n";
        }
        else
            return "";
    }
}
