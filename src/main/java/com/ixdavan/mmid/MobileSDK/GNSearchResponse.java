package com.ixdavan.mmid.MobileSDK;

import android.os.SystemClock;

/**
 * GNSearchResponse class
 * Each search response contains the album and track level metadata
 * that was found for the same recording.
 */
public class GNSearchResponse extends GNResponse {

	private String albumTitle;         
	private String albumTitleYomi;         
	private String albumArtist;    
	private String albumArtistYomi; 
	private String albumArtistBetsumei; 
	private String artist;   
	private String artistYomi;   
	private String artistBetsumei;   
	private String trackTitle;       
	private String trackId;            
	private String trackTitleYomi;       
	private GNCoverArt coverArt;  
	private String albumId;     
	private String albumReleaseYear; 
	private String language; 
	private String albumTrackCount;      
	private String trackNumber;         
	private String songPosition;     
	/**
	 * getAdjustedSongPosition returns null while this stays negative. Once set, it must come from
	 * SystemClock.elapsedRealtime, since that method subtracts it from the same clock.
	 */
	protected long bufferStartTime = -1; // elapsed realtime at which the song position was obtained, -1 if unset
	private String trackDuration;
	private GNLinkData[] albumLinkData;
	private GNLinkData[] trackLinkData;
	private String[] albumReview;
	private String[] artistBiography;
	private String albumReviewUrl;
	private String artistBiographyUrl;
	private String artistImageUrl;
	
	private GNDescriptor[] trackGenre;
	private GNDescriptor[] albumGenre;
	private GNDescriptor[] mood;
	private GNDescriptor[] tempo;
	private GNDescriptor[] origin;
	private GNDescriptor[] albumOrigin;
	private GNDescriptor[] era;
	private GNDescriptor[] albumEra;
	private GNDescriptor[] artistType;
	private GNDescriptor[] albumArtistType;
	private GNTwelveToneSMFMF trackTwelveToneSMFMF;
	
	
	private boolean partial;

	public boolean partial() {return partial;}

	/**
	 * Arrays and objects are stored as given, not copied. The track title must be non-null; every
	 * other argument may be null.
	 */
	GNSearchResponse(
			String             status,
			String             inAlbumTitle, 
			String             inAlbumTitleYomi, 
			String             inAlbumArtist, 
			String             inAlbumArtistYomi, 
			String             inAlbumArtistBetsumei, 
			String             inArtist, 
			String             inArtistYomi, 
			String             inArtistBetsumei, 
			String             inTrackTitle, 
			String             inTrackId, 
			String             inTrackTitleYomi, 
			GNCoverArt          inCoverArt, 
			String             inAlbumId, 
			String             inAlbumReleaseYear, 
			GNLinkData[]       inAlbumLinkData,
			GNLinkData[]       inTrackLinkData,
			String             inAlbumTrackCount, 
			String             inTrackNumber, 
			String             inSongPosition,
			String             inTrackDuration,
			String             inAlbumReviewUrl,
			String             inArtistBiographyUrl,
			String             inArtistImageUrl,
			GNDescriptor[]     inTrackGenre,
			GNDescriptor[]     inAlbumGenre,
			GNDescriptor[]     inMood,
			GNDescriptor[]     inTempo,
			GNDescriptor[]     inOrigin,
			GNDescriptor[]     inAlbumOrigin,
			GNDescriptor[]     inEra,
			GNDescriptor[]     inAlbumEra,
			GNDescriptor[]     inArtistType, 
			GNDescriptor[]     inAlbumArtistType,
			GNTwelveToneSMFMF  inTrackTwelveToneSMFMF,
			boolean            inPartial,
			String             inLanguage
			)
	{
		super(status);

		this.albumTitle = inAlbumTitle; 
		this.albumTitleYomi = inAlbumTitleYomi; 
		this.albumArtist = inAlbumArtist; 
		this.albumArtistYomi = inAlbumArtistYomi; 
		this.albumArtistBetsumei = inAlbumArtistBetsumei; 
		this.artist = inArtist; 
		this.artistYomi = inArtistYomi; 
		this.artistBetsumei = inArtistBetsumei; 
		GNAssert.Assert( inTrackTitle != null, "inTrackTitle is null" );
		this.trackTitle = inTrackTitle; 
		this.trackId = inTrackId; 
		this.trackTitleYomi = inTrackTitleYomi; 
		this.coverArt = inCoverArt; 
		this.albumId = inAlbumId; 
		this.albumReleaseYear =inAlbumReleaseYear; 
		this.albumLinkData = inAlbumLinkData;
		this.trackLinkData = inTrackLinkData;
		this.albumTrackCount = inAlbumTrackCount; 
		this.trackNumber = inTrackNumber; 
		this.songPosition = inSongPosition;
		this.trackDuration = inTrackDuration;
		this.albumReviewUrl = inAlbumReviewUrl;
		this.artistBiographyUrl = inArtistBiographyUrl;
		this.artistImageUrl = inArtistImageUrl;
		
		this.trackGenre = inTrackGenre;
		this.albumGenre = inAlbumGenre;
		this.mood = inMood;
		this.tempo = inTempo;
		this.origin = inOrigin;
		this.albumOrigin = inAlbumOrigin;
		this.era = inEra;
		this.albumEra = inAlbumEra;
		this.artistType = inArtistType;
		this.albumArtistType = inAlbumArtistType;
		this.trackTwelveToneSMFMF = inTrackTwelveToneSMFMF;
		this.partial = inPartial;
		this.language = inLanguage;
	}

	/**
	 * Sets song position value to the value specified.
	 * 
	 * @param isec The song position
	 */
	void setSongPosition(int isec)
	{
		// Stored as decimal text because the getters parse it back. For example, 95000 becomes
		// "95000".
		songPosition = String.valueOf( isec );
	}
	
	/**
	 * Sets track duration value to the value specified.
	 * 
	 * @param isec The track duration
	 */
	void setTrackDuration(int isec)
	{
		trackDuration = String.valueOf( isec );
	}

	/**
	 * Get a string representing the title of the matched album.
	 * 
	 * @return The title of the matched album
	 */
	public String getAlbumTitle()
	{
		return albumTitle;
	}
	
	/**
	 * Get a string representing the yomi (how to read the Japanese title) of the matched album.
	 * 
	 * @return The yomi (how to read the Japanese title) of the matched album
	 */
	public String getAlbumTitleYomi()
	{
		return albumTitleYomi;
	}

	/**
	 * Get album artist.
	 * 
	 * @return A string representing the album artist
	 */
	public String getAlbumArtist()
	{
		return albumArtist;
	}
	
	/**
	 * Get a string representing the yomi (how to read the Japanese name) of the matched album artist.
	 * 
	 * @return The yomi (how to read the Japanese name) of the matched album artist
	 */
	public String getAlbumArtistYomi()
	{
		return albumArtistYomi;
	}

	/**
	 * Get a string representing the betsumei (a secondary name used for searching purposes) of the matched 
	 * album artist.
	 * 
	 * @return The betsumei (a secondary name used for searching purposes)
	 *         of the matched album artist
	 */
	public String getAlbumArtistBetsumei()
	{
		return albumArtistBetsumei;
	}

	/**
	 * Get track artist. 
	 * <br><br>
	 * Note: this provides the artist name provided at the album level if no 
	 * track-specific artist is available.
	 * 
	 * @return A string representing the track artist
	 */
	public String getArtist()
	{
		return artist;
	}
	
	/**
	 * Get a string representing the yomi (how to read the Japanese name) of the matched
	 * artist.
	 * 
	 * @return The yomi (how to read the Japanese name) of the matched artist
	 */
	public String getArtistYomi()
	{
		return artistYomi;
	}

	/**
	 * Get a string representing the betsumei (a secondary name used for searching purposes) of the matched 
	 * artist.
	 * 
	 * @return The betsumei (a secondary name used for searching purposes) of the matched 
	 * artist
	 */
	public String getArtistBetsumei()
	{
		return artistBetsumei;
	}

	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Returns the ixdavan ID of the track's recording.
	 * 
	 * @return The Ixdavan ID of the track's recording.
	 */
	public String getTrackId()
	{
		return trackId;
	}

	/**
	 * Returns the title of the matched track.
	 * 
	 * @return The title of the matched track
	 */
	public String getTrackTitle()
	{
		return trackTitle;
	}
	
	/**
	 * Returns the yomi (how to read the Japanese title) name of the matched track.
	 * 
	 * @return The yomi (how to read the Japanese title) name of the matched track
	 */
	public String getTrackTitleYomi()
	{
		return trackTitleYomi;
	}
	
	/**
	 * Returns cover art associated with the matched track.
	 * 
	 * @return cover art associated with the matched track
	 */
	public GNCoverArt getCoverArt()
	{
		return coverArt;
	}

	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Returns album ID of the matched track.
	 * 
	 * @return The album ID of the track
	 */
	public String getAlbumId()
	{
		return albumId;
	}

	/**
	 * Returns album release year of the matched track.
	 * 
	 * @return The album release year of the matched track
	 */
	public String getAlbumReleaseYear()
	{
		return albumReleaseYear;
	}

	/**
	 * Get the track number.
	 * 
	 * @return The track index in the album
	 * <br> -1 - no track number was returned from the service
	 * <br> positive value = track number
	 */
	public int getTrackNumber()
	{
		// Only null maps to -1. Text that is not a number makes Integer.valueOf throw
		// NumberFormatException to the caller.
		if (trackNumber == null) 
			return -1;
		else
			return Integer.valueOf(trackNumber);
	}

	/**
	 * Get the number of tracks in the album.
	 * 
	 * @return The number of tracks in the album
	 * <br> -1 - no album track count was returned from the service
	 * <br> positive value = track count
	 */
	public int getAlbumTrackCount()
	{
		// Same rule as getTrackNumber: null gives -1 and non-numeric text throws.
		if (albumTrackCount == null)
			return -1;
		else
			return Integer.valueOf(albumTrackCount);
	}	

	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * <br> Returns last position used to obtain metadata response - in milliseconds
	 * <p>
	 * Possible outputs...
	 *              <ul>
	 *                  <li> null       - song position not available from service
	 *                  <li> positive value = song position in milliseconds
	 *                  <li> 0 = song just started
	 *              </ul>
	 *  <p>
	 *  <b> NOTE: </b> This time does not continue to advance as time goes on. You may need to 
	 *  call getAdjustedSongPosition() to calculate the real position, particularly if streaming
	 *          
	 * @return last position used to obtain metadata response - in milliseconds
	 */	
	public String getSongPosition()
	{
		return songPosition;
	}
	
	/**
	 * Returns track duration of matched track.
	 * 
	 * @return track duration, or null if it is missing, not a number or not positive.
	 */	
	public String getTrackDuration()
	{
		if (trackDuration != null)
		{
			try
			{
				// The field is overwritten, so a bad value is dropped once and later calls return
				// null without parsing. "0" and "abc" become null, while "215" is returned as is.
				if (Integer.parseInt(trackDuration) <= 0)
					trackDuration = null;
			}
			catch(NumberFormatException e)
			{
				trackDuration = null;
			}
		}
		return trackDuration;
	}


	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Returns current song position in milliseconds.
	 * <br>
	 * This is a non-negative value where 0 indicates the song just started, 
	 * some positive number would be a valid playback position in milliseconds and 
	 * null indicates time information is not available.
	 * 
	 * @return The song position advanced by the time elapsed since it was obtained, or null
	 */	
	public String getAdjustedSongPosition()
	{
		// Integer.parseInt throws NumberFormatException for null, so a missing position ends in
		// the catch and returns null.
		try
		{
			// get the song position by adjusting the last time we got the server info by the amount of 
			// time that has passed since then
			int detectedPos = Integer.parseInt(songPosition);
			
			// check if have a valid start buffer time (if have a valid search response the buffer start time 
			// should also have been set but lets make sure...)
			if (bufferStartTime < 0)
				return null;
			
			// calculate time passed in ms since last known pos to now
			long delta = SystemClock.elapsedRealtime() - bufferStartTime;
			// For example, position "30000" taken at elapsed time 1000000, read at 1004500: the
			// delta is 4500 and the result is "34500".
			long retVal = detectedPos + delta;
			
			// A total between -99 and -1 is rounded to "0", and anything lower gives null. For
			// example, -50 gives "0" and -150 gives null.
			if (retVal < 0)
				if (retVal > -100)
					return "0";
				else
					return null;
			else
				return "" + retVal;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
	
	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Gets the album's review in the form of a multi-line string.
	 * <p>
	 * <b> NOTE: </b> This will perform a synchronous call to a remote webservice
	 * so it is not throttled or performed asynchronously and
	 * thus should not be placed on an application's critical path such as
	 * UI event callback.
	 * 
	 * @return The album's review in the form of a multi-line string, or null if the query fails
	 */
	public String[] getAlbumReview()
	{
		// Only a non-empty reply is cached. An empty or failed fetch leaves the field null, so
		// every later call goes to the network again, blocking the caller's thread.
		if ( albumReview != null ) return albumReview;
		
		if ( albumReviewUrl == null || albumReviewUrl.length() == 0 ) return null;
		
		String response = new SyncWebService().getStringFromHttpGetURL( albumReviewUrl );
		if ( response != null && response.length() > 0 )
			albumReview = response.split( "\n" );
		else
			albumReview = null;
		
		return albumReview;
	}

	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Gets the artist's biography in the form of a multi-line string.
	 * <p>
	 * <b> NOTE: </b> This will perform a synchronous call to a remote webservice
	 * so it not throttled or performed asynchronously and
	 * thus should not be placed on an application's critical path such as
	 * UI event callback.
	 * 
	 * @return The artist's biography in the form of a multi-line string, or null if the query fails
	 */
	public String[] getArtistBiography()
	{
		// Same caching rule as getAlbumReview: only a non-empty reply is kept, and failures
		// refetch on each call.
		if ( artistBiography != null ) return artistBiography;
		
		if ( artistBiographyUrl == null || artistBiographyUrl.length() == 0 ) return null;
		
		String response = new SyncWebService().getStringFromHttpGetURL( artistBiographyUrl );
		if ( response != null && response.length() > 0 )
			artistBiography = response.split( "\n" );
		else
			artistBiography = null;
		
		return artistBiography;
	}
	
	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Gets an artist image, which represents the item's artist.
	 * 
	 * @return GNImage of the artist from the url, or null if no url is available
	 */
	public GNImage getContributorImage()
	{
		// No network call happens here. A new GNImage is made on every call and nothing is cached.
		if ( artistImageUrl == null || artistImageUrl.length() == 0 ) return null;
		
		return new GNImage( this.artistImageUrl );
	}
	
	
	/** 
	 * Get the account-type-specific link data associated with the album.
	 * 
	 * @return The account-type-specific link data associated with the album
	 */
	public GNLinkData[]  getAlbumLinkData()
	{
		// Never null, but a fresh empty array is made on each call when unset. A stored array is
		// returned itself, so caller edits change this response.
		if (albumLinkData == null) return new GNLinkData[0];
		return albumLinkData;
	}

	/** 
	 * Get the account-type-specific link data associated with the track.
	 * 
	 * @return The account-type-specific link data associated with the track
	 */
	public GNLinkData[]  getTrackLinkData()
	{
		if (trackLinkData == null) return new GNLinkData[0];
		return trackLinkData;
	}

	/** 
	 * Get the genre-type descriptors associated with the track.
	 * 
	 * @return The genre-type descriptors associated with the track
	 */
	public GNDescriptor[]  getTrackGenre()
	{
		// Unlike the link data getters, the descriptor getters return whatever the constructor
		// got, which may be null.
		return trackGenre;
	}
	
	/** 
	 * Get the genre-type descriptors associated with the album.
	 * 
	 * @return The genre-type descriptors associated with the album
	 */
	public GNDescriptor[]  getAlbumGenre()
	{
		return albumGenre;
	}
	
	/** 
	 * Get the mood-type descriptors associated with the track.
	 * 
	 * @return The mood-type descriptors associated with the track
	 */
	public GNDescriptor[] getMood()
	{
		return mood;
	}
	
	/** 
	 * Get the tempo-type descriptors associated with the track.
	 * 
	 * @return The tempo-type descriptors associated with the track
	 */
	public GNDescriptor[] getTempo()
	{
		return tempo;
	}

	/** 
	 * Get the origin-type descriptors associated with the track.
	 * 
	 * @return The origin-type descriptors associated with the track
	 */
	public GNDescriptor[] getOrigin()
	{
		return origin;
	}
	
	/**
	 * Album-level counterparts are package-private; the public getters expose the track-level
	 * arrays.
	 */
	GNDescriptor[] getAlbumOrigin()
	{
		return albumOrigin;
	}

	/** 
	 * Get the era-type descriptors associated with the track.
	 * 
	 * @return The era-type descriptors associated with the track
	 */
	public GNDescriptor[] getEra()
	{
		return era;
	}
	
	GNDescriptor[] getAlbumEra()
	{
		return albumEra;
	}
	
	/** 
	 * Get the artist-type descriptors associated with the track.
	 * 
	 * @return The artist-type descriptors associated with the track
	 */
	public GNDescriptor[] getArtistType()
	{
		return artistType;
	}
	GNDescriptor[] getAlbumArtistType()
	{
		return albumArtistType;
	}
	
	/**
	 * May be null; the text search handler always passes null.
	 */
	public GNTwelveToneSMFMF getTwelveToneSMFMF()
	{
		return trackTwelveToneSMFMF;
	}
	
	public String getArtistBiographyUrl() {
		return artistBiographyUrl;
	}

	public String getAlbumReviewUrl() {
		return albumReviewUrl;
	}
	
	/**
	 * <b>For custom use case development use only</b>
	 * <br><br>
	 * Returns the language code of the search response
	 *  
	 * @return language code
	 */
	public String getLanguage() {
		return language;
	}
	
}
