/*
 * Sorts a media file name into a coarse source type by its last extension, matched
 * case-insensitively against fixed lists.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class MediaType {

	private static List<String> mp3TypeExtensions = Arrays.asList(".mp3");
	private static List<String> aacTypeExtensions = Arrays.asList(".mp4", ".m4a", ".3gp", ".3gpp", ".3gpp2", ".3g2");
	private static List<String> wavTypeExtensions = Arrays.asList(".wav");
	
	protected enum GNMediaFileType {
		SRC_UNKNOWN,
		SRC_WAV,
		SRC_MP3,
		SRC_AAC
	}
	
	protected static GNMediaFileType getFileType(String filename) {
		GNMediaFileType fileType = GNMediaFileType.SRC_UNKNOWN;
		String extension = "";
		
		if( (filename == null) || (filename.length() <= 0) ) {
			return fileType;
		}
		
		// The last dot in the whole path is used, so a dot in a directory name can yield an
		// extension that matches nothing.
		int extensionIdx = filename.lastIndexOf(".");

		if( extensionIdx == -1 ) {
			// file does not contain an extension, return unknown
			return fileType;
		}
		
		// The extension keeps its leading dot to match the list entries: "Song.MP3" gives ".MP3",
		// then ".mp3", which returns SRC_MP3.
		extension = filename.substring(extensionIdx, filename.length());

		extension = extension.toLowerCase(Locale.US);

		if ( (extension == null) || (extension.length() <= 0) ) {
			return fileType;
		}
		
		if ( mp3TypeExtensions.contains(extension) ) { // Check for mp3
			fileType =  GNMediaFileType.SRC_MP3;
		}
		else if ( aacTypeExtensions.contains(extension) ) { // Check for aac
			fileType =  GNMediaFileType.SRC_AAC;
		}
		else if ( wavTypeExtensions.contains(extension) ) { // Check for wav pcm
			fileType =  GNMediaFileType.SRC_WAV;
		}

		// An extension that is not listed, including a bare trailing ".", stays SRC_UNKNOWN.
		return fileType;
	}
	
}
