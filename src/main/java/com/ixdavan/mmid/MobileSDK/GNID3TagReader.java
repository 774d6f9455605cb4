package com.ixdavan.mmid.MobileSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * ID3 tag reader is provides support iterating the tags and extract them from
 * an MP3,M4A file
 * This is an internal API
 */
class GNID3TagReader {

	/**
	 * Parses the MP3, M4a files and extract tag and Gn id information
	 * @param filePath - Array List of file path
	 * @param result - Result Object
	 * @param includeGnId - gnid boolean
	 * @param includeTags - tag boolean
	 * @param pendingResultsTable - Hash table of aborted searches
	 * @param callback - search callback, looked up in pendingResultsTable
	 * @return id3searchResult - array list with tag information, or null if the search was aborted
	 */
	public static ArrayList<GNAlbumIdAttributes> getId3AttributesFromFilesArray(
			List<String> filePath, GNAlbumIDSearchResult result,
			boolean includeGnId, boolean includeTags,
			Hashtable pendingResultsTable, GNSearchResultReady callback) {

		// The result list holds one entry per readable file of a known media type. Missing and
		// unknown files add no entry, so its indices need not match filePath.
		ArrayList<GNAlbumIdAttributes> id3searchResult = new ArrayList<GNAlbumIdAttributes>();
		for (String path : filePath) {
			File filepath = new File(path);
			if (!filepath.exists()) {
				// unable to access the file
				String msg = "Could not find " + filepath.getName();
				ArrayList<GNAlbumIDFileError> errorResponses;
				// The error list is created on the result when the first missing file is found.
				// Later missing files are appended to that same list.
				if (result.getErrorResponses() == null) {
					errorResponses = new ArrayList<GNAlbumIDFileError>();
				} else {
					errorResponses = result.getErrorResponses();
				}

				GNAlbumIDFileError errorReponse = new GNAlbumIDFileError(msg,
						"", path);
				errorResponses.add(errorReponse);
				result.setErrorResponses(errorResponses);
			} else {
				MediaType.GNMediaFileType file_type = MediaType.getFileType(path);

				if (file_type != MediaType.GNMediaFileType.SRC_UNKNOWN) {
					//read ID3 tags
					GNAlbumIdAttributes tagInfo = getID3InfoFromFileNative(path, includeGnId, includeTags);
					id3searchResult.add(tagInfo);
				}
			}

			// A callback present in pendingResultsTable means its search was aborted. This is
			// checked only between files, never during a native read. On abort, files already read
			// are discarded and null is returned.
			boolean searchaborted = pendingResultsTable
					.containsKey(callback);
			if (searchaborted) {
				return null;

			}

		}
		return id3searchResult;
	}

	/**
	 * Extracts the File information from mp3 and m4a files using the
	 * underlying JNI API, ID3TAGJNI for MP3 files and AACTAGJNI for other files.
	 * @param string
	 * @param includeGnId
	 * @param includeTags
	 * @return
	 */
	static GNAlbumIdAttributes getID3InfoFromFileNative(String string, boolean includeGnId,
			boolean includeTags) {
		ID3TAGJNI tagObj = new ID3TAGJNI();
		tagObj.GetGNID(string);
		AACTAGJNI aacTag = new AACTAGJNI();
		GNAlbumIdAttributes infObject = new GNAlbumIdAttributes(string );

		// With both flags false, the returned object carries only the path.
		if ( includeGnId){
			// Every type other than SRC_MP3 goes to the AAC reader.
			if (MediaType.getFileType(string) == MediaType.GNMediaFileType.SRC_MP3) {
				infObject.setGnId(tagObj.GetGNID(string));
			} else {
				infObject.setGnId(aacTag.GetGNID(string));
			}
		}

		if( includeTags){
			if ( MediaType.getFileType(string) == MediaType.GNMediaFileType.SRC_MP3 ){
				infObject.setAlbumTitle(tagObj.GetAlbum(string));
				infObject.setTrackTitle(tagObj.GetTitle(string));
				infObject.setArtist(tagObj.GetArtist(string));
				infObject.setGenre(tagObj.GetGenre(string));

			}else{

				infObject.setAlbumTitle(aacTag.GetAlbum(string));
				infObject.setTrackTitle(aacTag.GetTitle(string));
				infObject.setArtist(aacTag.GetArtist(string));
				infObject.setGenre(aacTag.GetGenre(string));
			}
		}

		return infObject;
	}

	/**
	 * Prints the tag meta-data in all the the mp3 and m4a files in the array
	 * This API is added for verifying the MP3 and M4a file mete-data.
	 * @param resultArray
	 */
	void getResult(ArrayList<GNAlbumIdAttributes> resultArray) {
		// Prints to stdout for checking. File numbering starts at 0.
		System.out.println(resultArray.size());
		int count = 0;
		for (GNAlbumIdAttributes f : resultArray) {

			System.out.println("===================================================");
			System.out.println("File Number :" + count++);
			System.out.println("===================================================");
			System.out.println("File Name :" + f.getFilePath());
			System.out.println("Track Title :" + f.getTrackTitle());
			System.out.println("Album Name:" + f.getAlbumTitle() );
			System.out.println("Artist Name :" + f.getArtist() );
			System.out.println("GN ID:" + f.getGnId() );
		}
	}

}
