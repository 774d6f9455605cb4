/*
 * Holds the per-file inputs for an album lookup: tag text, file path, fingerprint, GN ID,
 * identifier, track number and genre, plus an error message. Both constructors start every field
 * as an empty string rather than null, and the path constructor also uses the path as the
 * identifier. getAlbumTitle, getArtist and setFingerprintData turn null into an empty string,
 * which lets the grouping and query code call equals on those values.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNAlbumIdAttributes
{
    private String identifier;
    private String albumTitle;
    private String trackTitle;
    private String artist;
    private String filePath;
    private String fingerprintData;
    private String gnId;
    private String errorMsg;
    private String trackNumber;
    private String genre;

    public GNAlbumIdAttributes()
    {
        setAlbumTitle("");
        setArtist("");
        setFilePath("");
        setFingerprintData("");
        setIdentifier("");
        setGnId("");
        setTrackNumber("");
        setTrackTitle("");
        setErrorMsg("");
        setGenre("");
    }

    /**
     * The path is also the identifier, so the FILEINFO IDENT and any error entry name the file by
     * its path.
     */
    public GNAlbumIdAttributes(String file)
    {
        setAlbumTitle("");
        setTrackTitle("");
        setArtist("");
        setFilePath(file);
        setIdentifier(file);
        setGnId("");
        setFingerprintData("");
        setTrackNumber("");
        setErrorMsg("");
        setGenre("");
    }


    public String getGenre()
    {
        return genre;
    }

    public void setGenre(String genre)
    {
        this.genre = genre;
    }
    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getGnId()
    {
        return gnId;
    }

    public void setGnId(String gnId)
    {
        this.gnId = gnId;
    }

    /**
     * Package-private; when non-empty, GNAlbumIDQuery uses it as the error text for a file with no
     * usable data.
     */
    String getErrorMsg()
    {
        return errorMsg;
    }

    void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    public String getTrackNumber()
    {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber)
    {
        this.trackNumber = trackNumber;
    }

    /**
     * A null title is replaced by "" and stored, so this and later calls return an empty string.
     */
    public String getAlbumTitle()
    {
        if (this.albumTitle == null)
        {
            this.albumTitle = "";
            return  this.albumTitle;
        }

        return  this.albumTitle;

    }

    public void setAlbumTitle(String albumTitle)
    {
        this.albumTitle = albumTitle;
    }

    /**
     * Unlike the album title and artist, a null stored through the setter is returned as null.
     */
    public String getTrackTitle()
    {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle)
    {
        this.trackTitle = trackTitle;
    }

    /**
     * Same null handling as getAlbumTitle: null becomes a stored empty string.
     */
    public String getArtist() {

        if (this.artist == null)
        {
            this.artist = "";
            return  this.artist;
        }
        else
        {
            return  this.artist;
        }
    }

    public void setArtist(String artist)
    {
        this.artist = artist;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFingerprintData()
    {
        return fingerprintData;
    }

    /**
     * Null is stored as "", so formatXML can test the fingerprint with equals and no null check.
     */
    public void setFingerprintData(String fingerprintData)
    {
        if(fingerprintData == null)
            this.fingerprintData = "";
        else
            this.fingerprintData = fingerprintData;
    }
}
