/*
 * Keeps an on-device music recognition cache. Bundle streams are parsed into a SQLite database of
 * fingerprint blobs, per-track metadata and external IDs, and a native library loads the
 * fingerprint table into memory and matches query fingerprints against it. Loading a bundle writes
 * all its segments in one transaction and records the bundle ID so the same bundle is skipped
 * later; if fingerprint rows changed, the native fingerprint handles are reloaded. A match yields
 * row indexes with error rates, positions and durations, which become search responses by reading
 * core and extended rows and dropping rows outside their validity dates. Text fields are stored
 * encrypted and Base64-encoded, and a non-blocking reader/writer flag refuses lookups (null)
 * during changes and changes (BUSY) during lookups.
 */
package com.ixdavan.mmid.MobileSDK;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixdavan.media.Base64Coder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

class GNLocalLookUp {
	static final String TAG = "Ixdavan";
    /**
     * Static, so shared by all instances and reopened per operation; openCache reuses it whenever
     * it is already open, so helpers called during a bundle load run on the same read-write handle
     * and inside the same transaction.
     */
    static SQLiteDatabase localDB;
    GNConfig config;
    GNSearchResponse[] GNSearchResponses;
    /**
     * Guards the database between lookups and cache changes, including the path setup run on the
     * constructor's background thread.
     */
    private CacheLock cacheLock;

    /**
     * Passed unchanged to both native setup and native match calls; nothing in this class changes
     * it from zero.
     */
    int threadCount = 0;
 	/**
 	 * Table names for loaded bundle IDs, fingerprint blobs, per-track core metadata and extended
 	 * metadata such as external IDs.
 	 */
 	private String TABLE_BUNDLE_ID_COLLECTION = "gn_bundle_id";
 	private String TABLE_REFERENCE_FP = "gn_ref_fp";
 	private String TABLE_METADATA_CORE = "gn_metadata_music_core";
 	private String TABLE_METADATA_EXTENDED = "gn_metadata_music_extended";
    
    /**
     * Column names are single letters and the same letters recur in every table, so a column name
     * only has meaning together with its table.
     */
    private String KEY_COLLECTION_ID = "a";	//PRIMARY KEY
    private String KEY_COLLECTION_BUNDLEID = "b";

    private String KEY_FP_ID = "a";	//PRIMARY KEY
    private String KEY_FP_FPBLOB = "b";
    private String KEY_FP_VERSION = "c";
    
    private String KEY_CORE_ID = "a";	//PRIMARY KEY
    private String KEY_CORE_TRACKTUI = "b";
    private String KEY_CORE_TRACKTITLE = "c";
    private String KEY_CORE_ALBUMTUI = "d";
    private String KEY_CORE_ALBUMTITLE = "e";
    private String KEY_CORE_TRACKARTIST = "f";
    /**
     * Holds the row ID of a gn_ref_fp row, written as the decimal text of the Long returned by
     * insertFingerPrint; several core rows may point at one fingerprint row.
     */
    private String KEY_CORE_FPID = "g";	//REFERENCE TABLE KEY_FP_ID
    private String KEY_CORE_LANGUAGE = "h";
    private String KEY_CORE_STARTDATE = "i";
    private String KEY_CORE_ENDDATE = "j";
    /**
     * Bundle item ID and its revision; updateCacheFromBundle compares the stored revision with the
     * incoming one to decide whether an item replaces the stored rows or is skipped.
     */
    private String KEY_CORE_METADATABUNDLEID = "k";
    private String KEY_CORE_METADATABUNDLEREV = "l";

    private String KEY_METADATA_ID = "a";	//PRIMARY KEY
    private String KEY_METADATA_METADATAID = "b";
    private String KEY_METADATA_METADATATYPE = "c";
    private String KEY_METADATA_SOURCE = "d";
    private String KEY_METADATA_UID = "e";
    private String KEY_METADATA_DATA = "f";

    /**
     * Set by setCachePath to the folder plus DB_FILENAME, or to null when the folder cannot be
     * created; every database and native call uses or checks it.
     */
    private String dbFilePath = "";
    private String DB_FILENAME = "gn_local_music_cache.store";

    /**
     * Cursor positions for SELECT * on the core table, which follow the CREATE TABLE order rather
     * than letter order: album title ("e") is declared before album ID ("d"), so they sit at 3 and
     * 4, and the fingerprint ID ("g") at 6.
     */
    static final int coreMetadataIdColumn = 0;
    static final int trackGnIdColumn = 1;
    static final int trackTitleColumn = 2;
    static final int albumNameColumn = 3;
    static final int albumGnIdColumn = 4;
    static final int artistNameColumn = 5;
    static final int fpBlobIdColumn = 6;
    static final int languageColumn = 7;
    static final int startDateColumn = 8;
    static final int endDateColumn = 9;
    /**
     * Positions in the extended table: columns a, b, c, then source ("d") at 3 and UID ("e") at 4.
     */
    static final int extMetadataIdColumn = 4;
    static final int sourceColumn = 3;
    
    static {
    	String version = "3.3.2.3";
    	// Appends "." plus the version to the library name, so this loads
    	// "gnlocal_lookup.3.3.2.3"; an empty version would load the bare name.
    	version = (version.length() == 0?"" : ("." + version));
		System.loadLibrary("gnlocal_lookup" + version);
    }

    /**
     * setUpFpData and closeFpHandles are taken as successful only when they return 0, in
     * loadFpHandles and clearFpHandles.
     */
    private native int setUpFpData(int threadCount, String dbPath, String fpTableName, String fpColumnName);
    /**
     * Returns parallel arrays of indexes, match locations, durations and error rates, or null;
     * parse_JNI_MatchResult reads them by position and treats the lowest error rate as the best
     * match.
     */
    private native GNLocalLookUp_MatchResultJNI nativeLocalMatch(String albumDataFP, String albumMetaFP, int min_fp_blks_for_match, int threadCount);
    private native int closeFpHandles();

    /**
     * Set to true only by loadFpHandles after native setup succeeds, and cleared before native
     * handles are closed; localMatch returns null while it is false.
     */
    boolean LocalLookUpReady = false;
    
    /**
     * The cache path is applied on a background thread, so construction does not wait for the
     * native fingerprint load; lookups return null until that load sets the ready flag.
     */
    GNLocalLookUp(GNConfig config) {
    	this.cacheLock = new CacheLock();
    	this.config = config;
    	new Thread(new Runnable() {	public void run() {
    		cacheLock.getWriteLock();
    		// Passing false only records the path and loads existing fingerprint data; no database
    		// is created here, so a fresh install stays not ready until loadCache brings in a
    		// bundle.
    		setCachePath(GNLocalLookUp.this.config.getProperty("cachepath"), false);
    		cacheLock.releaseWriteLock();
    	}}).start();    	
    }

    protected boolean clearFpHandles()
    {
    	return (closeFpHandles() == 0);
    }

    /**
     * Takes the write lock without waiting. It deletes all rows and then releases the native
     * handles, leaving the cache not ready. Results: SUCCESS when both steps work, ERROR when only
     * the native release fails, OPEN_DATABASE_FAILED when the database file is missing or cannot
     * be opened, and BUSY if any lookup or change holds the lock.
     */
    protected GNCacheStatusEnum clearCache(boolean defrag) {
    	if (!this.cacheLock.getWriteLock()) return GNCacheStatusEnum.BUSY;
    	
    	GNCacheStatusEnum result = GNCacheStatusEnum.ERROR;
    	if (clearTables(defrag)) {
    		LocalLookUpReady = false;
    		if (clearFpHandles())
    			result = GNCacheStatusEnum.SUCCESS;
    	} else {
    		result = GNCacheStatusEnum.OPEN_DATABASE_FAILED;
    	}
    	this.cacheLock.releaseWriteLock();
    	return result;
    }
    
    /**
     * Deletes rows without VACUUM; with auto_vacuum off the freed pages stay in the file.
     */
    protected GNCacheStatusEnum clearCache() {
    	return clearCache(false);
    }
    
    /**
     * Creates the folder if needed and points dbFilePath at the database file in it. With
     * createIfNotExist false it only tries to load existing fingerprint data. With true it first
     * closes any loaded native handles, then loads from the new path, logging if that fails.
     */
    protected void setCachePath(String cachePath, boolean createIfNotExist) {
        File folder = new File(cachePath);
        boolean success = true;
        if(!folder.exists()) 
        	success = folder.mkdirs();
        // After a failed mkdirs, dbFilePath becomes null. loadFpHandles then returns false and
        // setUpCacheFromBundle returns DB_UPDATE_FAILED.
        if (!success) {
        	config.appendToDebugLog("loadCache: failed to create new cache path at: \"" + cachePath + "\"");
        	dbFilePath = null;
        	return;
        }
        dbFilePath = folder.getPath() + File.separator + DB_FILENAME;
        
        if (!createIfNotExist) {
        	loadFpHandles();
    		return;
        }
        
        boolean result = true;
    	// Handles from the old path are closed first; if that close fails, the new path is not
    	// loaded at all.
    	if (LocalLookUpReady) {
        	LocalLookUpReady = false;
        	result = clearFpHandles();
    	}
    	if (result)
        	result = loadFpHandles();
        
    	if (!result)
    		// local data became unavailable - just bail
        	config.appendToDebugLog("loadCache: failed to load cache at new cache path: " + cachePath);	
    }
    
    /**
     * Asks the native library to read the blob column of gn_ref_fp from the database file. It
     * returns LocalLookUpReady and only ever sets it to true, and every caller clears it first. So
     * a null or empty path, a missing file, or a non-zero native code (the last two logged) yields
     * false.
     */
    boolean loadFpHandles() {
    	if (dbFilePath == null || dbFilePath.length() == 0) return false;
    	
    	if (new File(dbFilePath).exists()) {
    		int res = setUpFpData(threadCount, dbFilePath, TABLE_REFERENCE_FP, KEY_FP_FPBLOB);
    		if (res == 0)
        		LocalLookUpReady = true;
    		else {
    			String msg = "loadCache: error in native fingerprint setup [" + res + "]";
    			config.appendToDebugLog(msg);
    		}
    	}else{
    		String msg = "warning: local database has not been set up";
    		config.appendToDebugLog(msg);
    	}
    	return LocalLookUpReady;
    }
    
	/**
	 * Synchronized, so at most one native match runs at a time on this object, while the read lock
	 * only keeps cache changes out. Returns null when the cache is not ready, the lock is refused,
	 * or nothing matched.
	 */
	synchronized GNSearchResponse[] localMatch(String[] encodedFPs, GNConfig config) {
		if (!LocalLookUpReady) return null;
		if (!cacheLock.getReadLock()) return null;
		
		try {
			boolean singleBestMatch = config.getBooleanProperty("content.musicId.queryPreference.singleBestMatch");
			// parseInt throws if the property is missing or not a number; the finally block still
			// releases the read lock.
			int min_fp_blks_for_match = Integer.parseInt(config.getProperty("content.musicid.querypreference.minfingerprintblockrequired"));
		
			// pass at most two fingerprint strings to the native matcher
			String[] fps = {null, null};
			// Missing entries stay null: with one encoded fingerprint the native call gets (fp,
			// null), and any beyond the second are ignored.
			for (int i = 0; i < encodedFPs.length && i < 2; i++)
				fps[i] = encodedFPs[i];
		
			GNLocalLookUp_MatchResultJNI nativeResult = nativeLocalMatch(fps[0], fps[1], min_fp_blks_for_match, threadCount);
			GNSearchResponse[] results = parse_JNI_MatchResult(nativeResult, singleBestMatch);
			return results;
		} finally {
			cacheLock.releaseReadLock();
		}
	}
	
    /**
     * Converts native indexes into responses; getMetadata uses each index as a row offset into the
     * core table.
     */
    private GNSearchResponse[] parse_JNI_MatchResult(
    		GNLocalLookUp_MatchResultJNI jniResult, boolean singleBestMatch)
    {
    	if (jniResult == null) return null;
    	
    	int[] indexes = jniResult.indexArr;
    	int[] localLocations = jniResult.matchLocArr;
    	int[] localDurations = jniResult.matchDurationArr;
    	float[] BERs = jniResult.berArr;

    	// An empty index array means no match and gives null, like a null native result.
    	if (indexes.length <= 0)
    		return null;


    	// Picks the entry with the lowest error rate, ties keeping the earlier one. Example: rates
    	// {0.30, 0.12, 0.12} give index 1, so only indexes[1] is looked up and its location and
    	// duration go on the first response.
    	if (singleBestMatch) {
    		int bestMatchIndex = 0;
            for(int i=0; i < BERs.length; i++)
 			   if (BERs[i] < BERs[bestMatchIndex])
 				   bestMatchIndex = i;
            int[] oneIndex = {indexes[bestMatchIndex]};
            GNSearchResponse[] resultFromIndex = getMetadata(oneIndex , singleBestMatch);
            // getMetadata returns null when the row is outside its validity dates or the database
            // cannot be opened; no position is set and null is returned.
            if (resultFromIndex != null) {
            	resultFromIndex[0].setSongPosition(localLocations[bestMatchIndex]);
            	resultFromIndex[0].setTrackDuration(localDurations[bestMatchIndex]);
            }
   		    return resultFromIndex;
    	}else{
    		// Each index is read alone, so its position and duration go to every track it gives,
    		// and an index whose rows are all out of date gives none.
    		ArrayList<GNSearchResponse> results = new ArrayList<GNSearchResponse>();
    		for(int i=0; i < indexes.length; i++) {
    			GNSearchResponse[] resultFromIndex = getMetadata(new int[] {indexes[i]}, singleBestMatch);
    			if (resultFromIndex != null)
    				for(GNSearchResponse response : resultFromIndex) {
    					response.setSongPosition(localLocations[i]);
    					response.setTrackDuration(localDurations[i]);
    					results.add(response);
    				}
    		}
    		// Returns null rather than an empty array when no index produced a response.
    		return results.isEmpty() ? null : results.toArray(new GNSearchResponse[results.size()]);
    	}
	}
    
    /**
     * Takes the text of each line containing "FP_BLOCK TYPE" with at least one character on each
     * side, cutting between the first '>' and the next '<'. Example: the line <FP_BLOCK
     * TYPE="x">ABC</FP_BLOCK> yields "ABC". Each block must be on its own line, and results are
     * collected in a five-slot array then copied to one sized to the count found.
     */
    static String[] extractFpDataFromXML(String iXML){    	
    	String tempData[] = iXML.split("\n");
    	String[] fpData = new String[5];
    	int fpctr = 0;
    	
    	for(int i=0;i<tempData.length;i++){
    		if(tempData[i].matches(".+FP_BLOCK TYPE.+")){
    			fpData[fpctr++] = tempData[i].split( "\\>")[1].split("\\<")[0];
    		}
    	}
    	String[] returnData = new String[fpctr];
    	for(int i=0;i<returnData.length;i++){
    		returnData[i] = fpData[i];
    	}
    	
		return returnData;
		
	}
    
    /**
     * Counts entries named cpu0 to cpu9 in the sysfs CPU folder, so cpu10 and above are not
     * counted; any exception, including a null listing, gives 1.
     */
    private int getNumCores() {
        class CpuFilter implements FileFilter {
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a single digit number
            	if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }      
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
        	return 1;
        }
	}
    
    /**
     * Loads one bundle file under the write lock, returning BUSY if the lock is held. A missing
     * file gives FILE_NOT_FOUND, as does an exception with no message when the path is null. Any
     * other exception is logged and leaves ERROR.
     */
    protected GNCacheStatusEnum loadCache(String cachePath) {
    	if (!cacheLock.getWriteLock()) return GNCacheStatusEnum.BUSY;    		
    	
    	GNCacheStatusEnum result = GNCacheStatusEnum.ERROR;
    	InputStream bundleStream;
		
        try {
        	File cacheFile = new File(cachePath);
        	if (!(cacheFile.exists())) throw new FileNotFoundException();
        	
            bundleStream = new FileInputStream(cacheFile);
            // setUpCacheFromBundle reports its own failures as statuses, such as INVALID_BUNDLE or
            // MEM_LOAD_FAILED, which pass through unchanged.
            result = setUpCacheFromBundle(bundleStream);
            bundleStream.close();
        } // Break out all error outcomes
		catch(FileNotFoundException e) {
			config.appendToDebugLog("loadCache: bundle file not found");
            result = GNCacheStatusEnum.FILE_NOT_FOUND;
        } catch(Exception e) {
        	String errMsg;
        	if ((errMsg = e.getLocalizedMessage()) == null) {
        		if (cachePath == null) {
        			errMsg = "bundle file path is null";
                    result = GNCacheStatusEnum.FILE_NOT_FOUND;
        		}
        		else
        			errMsg = "unknown error";
        	}
        	config.appendToDebugLog("loadCache: " + errMsg);
        }    
                 
    	cacheLock.releaseWriteLock();
    	return result;
    }
    
    /**
     * Ensures the database and its tables exist, then skips a bundle whose ID is already recorded.
     * Otherwise it writes every segment and the bundle ID in one transaction. If fingerprint rows
     * were added or removed, it rebuilds the native fingerprint data.
     */
    private GNCacheStatusEnum setUpCacheFromBundle(InputStream bundleStream) {
    	GNBundleIngest bundle;
        String bundleId;
    	ArrayList <BundleItem> segment;
    	boolean fpUpdated;
    	boolean sqlCallsNeedClose = false;
    	// Starts with no handle so the creation step below opens its own.
    	localDB = null;
    	
        try {
        	// if cache doesn't exists - create a new one
    		if (dbFilePath == null || dbFilePath.length() == 0) {
        		config.appendToDebugLog("loadCache: cache path is invalid");
        		return GNCacheStatusEnum.DB_UPDATE_FAILED;
        	}
        	// A new file gets the four tables; auto_vacuum is set to 0 and VACUUM runs right after
        	// so the setting takes hold on the new file.
        	if (!(new File(dbFilePath).exists())) {
        		// Creating a SQL database for storing local cache
        		localDB = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
        		localDB.execSQL("PRAGMA auto_vacuum = 0");
        		localDB.execSQL("VACUUM");
        		// Storing the bundle IDs that have been loaded so that we can tell if a bundle is already loaded or not
        		localDB.execSQL(
                    "CREATE TABLE IF NOT EXISTS " +
        		    	TABLE_BUNDLE_ID_COLLECTION + " (" + 
                        KEY_COLLECTION_ID	+ " INTEGER PRIMARY KEY," + 
                        KEY_COLLECTION_BUNDLEID + " VARCHAR" + 
                        " );");

        		// Creating a TABLE REFERENCE_FP for storing fingerprint blobs
        		localDB.execSQL(
        					"CREATE TABLE IF NOT EXISTS " + 
                            TABLE_REFERENCE_FP + " (" +
        					KEY_FP_ID + " INTEGER PRIMARY KEY," +
									KEY_FP_FPBLOB + " BLOB," +              
                            KEY_FP_VERSION + " VARCHAR" +
									" );");

        		localDB.execSQL(
        				"CREATE TABLE IF NOT EXISTS " + 
        				TABLE_METADATA_CORE + "(" +
        				KEY_CORE_ID	+ " INTEGER PRIMARY KEY," +
        				KEY_CORE_TRACKTUI + " VARCHAR," +
									KEY_CORE_TRACKTITLE + " VARCHAR," +
									KEY_CORE_ALBUMTITLE + " VARCHAR," +
									KEY_CORE_ALBUMTUI + " VARCHAR," +
									KEY_CORE_TRACKARTIST + " VARCHAR," +
									KEY_CORE_FPID + " INTEGER," +
									KEY_CORE_LANGUAGE + " VARCHAR," +
									KEY_CORE_STARTDATE + " VARCHAR," +
									KEY_CORE_ENDDATE + " VARCHAR," +
									KEY_CORE_METADATABUNDLEID + " VARCHAR," +
									KEY_CORE_METADATABUNDLEREV + " INTEGER" +
									");");

        		localDB.execSQL(
        				"CREATE TABLE IF NOT EXISTS " +
        				TABLE_METADATA_EXTENDED + " (" +
        				KEY_METADATA_ID	+ " INTEGER PRIMARY KEY," +
        				KEY_METADATA_METADATAID + " INTEGER," +
									KEY_METADATA_METADATATYPE + " VARCHAR," +
									KEY_METADATA_SOURCE + " VARCHAR," +
									KEY_METADATA_UID + " VARCHAR," +
									KEY_METADATA_DATA + " BLOB" +
									");");

        		localDB.close();
        	} else
        		localDB = SQLiteDatabase.openOrCreateDatabase(dbFilePath, null);
        }
        catch (SQLiteException e) {
        	config.appendToDebugLog("loadCache: failed to open or create local database");
        	return GNCacheStatusEnum.DB_UPDATE_FAILED;
        }
        finally {
        	// The handle is closed on every path, including after opening an existing file, so
        	// each later step opens it again in the mode it needs.
        	closeCache();
        }

        bundle = new GNBundleIngest(bundleStream);
        try {
        	// check bundleID; skip load if this bundle has been loaded already
            bundleId = bundle.parseBundleIDFromStartofInputStream();
            // An empty or missing ID is logged but the bundle is still loaded; it is not recorded,
            // so the same bundle is loaded again next time.
            if (bundleId == null || bundleId.length() <= 0) 
            	config.appendToDebugLog("loadCache: bundle ID is invalid: " + bundleId);
            else {
            	// This check opens and closes the shared handle itself, so it must run before the
            	// write transaction starts; if the ID table cannot be opened it answers false and
            	// loading goes ahead.
            	if (isBundleIdAvailableInCache(bundleId)) {
            		config.appendToDebugLog("loadCache: bundle ID: " + bundleId + " previously loaded, skip loading");
                	return GNCacheStatusEnum.SUCCESS;
            	}
            }
            
        	// get first bundle segment
            segment = bundle.parseFirstBundleSegment();
            // A bundle without a first segment is reported as INVALID_BUNDLE before anything is
            // written.
            if(segment == null)
            	throw new BundleException("bundle items are null");
            // After this, every helper's openCache reuses this read-write handle, so all deletes
            // and inserts of every segment join one transaction.
            if (!openCache(SQLiteDatabase.OPEN_READWRITE))
            	throw new DBUpdateException("unable to open local database for writing");
            sqlCallsNeedClose = true;
            localDB.beginTransaction();
            fpUpdated = updateCacheFromBundle(segment);
            
            // Segments that parse to null are skipped; fpUpdated ends true if any segment added or
            // removed fingerprint rows.
            while(!bundle.isDone()) {
                segment = bundle.parseBundleSegment();
                if(segment != null) {
                	boolean result = updateCacheFromBundle(segment);
                	fpUpdated = (fpUpdated ||result);
                } 
            } 
            
            // Recording the ID inside the same transaction keeps it only if the whole bundle
            // commits.
            if (bundleId != null && bundleId.length() > 0)
            	insertBundleID(bundleId);
            
            // endTransaction in the finally block commits only when this line was reached; any
            // exception rolls back every segment and the ID.
            localDB.setTransactionSuccessful();
        } // Break out all error outcomes
		catch (DBUpdateException e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
            return GNCacheStatusEnum.DB_UPDATE_FAILED;
		}
		catch (BundleException e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
            return GNCacheStatusEnum.INVALID_BUNDLE;
		}
		catch (IllegalStateException e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
            return GNCacheStatusEnum.DB_UPDATE_FAILED;
		}
		catch (Exception e) {
			config.appendToDebugLog("loadCache: " + e.getMessage());
			return GNCacheStatusEnum.ERROR;
		}
        finally {
            // Closes the bundle stream on every path, including the early SUCCESS return for an
            // already loaded bundle.
            bundle.closeInputStream();
            if (sqlCallsNeedClose) {
            	localDB.endTransaction();
            	closeCache();
            }
    	}

		// Native data is rebuilt only when fingerprint rows changed; lookups see not-ready from
		// here until loadFpHandles succeeds. MEM_LOAD_FAILED leaves the database committed but the
		// cache not ready.
		if (fpUpdated) {
			LocalLookUpReady = false;
			if (!clearFpHandles()) {
				config.appendToDebugLog("loadCache: unable to load new fingerprint data into memory");
				return GNCacheStatusEnum.MEM_LOAD_FAILED;
			}
        	if (!loadFpHandles()) {
        		config.appendToDebugLog("loadCache: failed to load fingerprint data into memory");
        		return GNCacheStatusEnum.MEM_LOAD_FAILED;
        	}
    	}
		return GNCacheStatusEnum.SUCCESS;
    }

    /**
     * Encrypts the platform-default bytes of the string through GNBundleIngest and Base64-encodes
     * the result; null or empty input gives null, so empty fields are stored as NULL.
     */
    private String encryptStringFromString(String string) {
    	if (string == null || string.length() == 0) return null;
		byte[] srcBytes = string.getBytes();
		byte[] dstBytes = GNBundleIngest.encrypt(srcBytes, srcBytes.length);

		return new String(Base64Coder.encode(dstBytes));
	}
    
    /**
     * Reverses encryptStringFromString; null or empty input gives "", so a NULL column reads back
     * as an empty string.
     */
    private String decryptStringFromString(String string) {
    	if (string == null || string.length() == 0) return "";
		byte[] srcBytes = Base64Coder.decode(string);
		byte[] dstBytes = GNBundleIngest.decrypt(srcBytes, srcBytes.length);
		return new String(dstBytes);
	}
    
 // Returns true if fingerprints were added to or removed from the database
    private boolean updateCacheFromBundle(ArrayList <BundleItem> segment) throws Exception {
    	
    	boolean fpStored = false;
    	String bundleId = "";
    	String queryString;
    	String tmpStr = "";
      
		try {
	        for(int item = 0; item < segment.size(); item++) {
	            BundleItem currentItem = segment.get(item);
	            bundleId = currentItem.getId();
	            int revision = currentItem.getRevision();

                int tempCoreID[][] = null;
                // -1 means no stored rows; after the scan it holds the revision of the last row
                // read, and rows of one item are all written with that item's revision.
                int existingRev = -1;
                int indexRev = 0;
                
                //Checking if this ID is already present in DB, we check revision here and clean
                queryString = "SELECT * FROM "+ TABLE_METADATA_CORE + " WHERE " + KEY_CORE_METADATABUNDLEID + " = ?";
                String [] selectionArgs = { bundleId };
                Cursor c = localDB.rawQuery(queryString, selectionArgs);
                if(c != null) {
                    if(c.isBeforeFirst()){
                    	// A fresh cursor starts before the first row, so this runs for every
                    	// query; only the first value of each pair is filled, with the core row
                    	// ID.
                    	tempCoreID = new int[c.getCount()][2];
                    	while(c.moveToNext()){                
                    	    existingRev = Integer.parseInt(c.getString(c.getColumnIndex(KEY_CORE_METADATABUNDLEREV)));
                    		tempCoreID[indexRev][0] = Integer.parseInt(c.getString(c.getColumnIndex(KEY_CORE_ID)));
                    		indexRev++;
                    	}
                    }
                    c.close();
                }

                // Example: stored revision 3 and incoming 3 or 2 skip the item entirely, even a
                // delete entry; incoming 4 removes each old core row with its fingerprint and
                // extended rows.
                if(existingRev!=-1){               
                    if(existingRev>=revision){
                    	// Metadata for same or latest revision already exist, skipping
                		continue;
                    }else{
                    	for(int table=0;table<tempCoreID.length ;table++) {
                    		boolean success = deleteMetaDataWhereMetaDataID(tempCoreID[table][0]);
                            if (!success) // Local database error, abort
                            	throw new DBUpdateException("failed to remove old fingerprint/metadata from local database");
                    	}
                    	// Removing rows counts as a fingerprint change, so a delete entry alone
                    	// still triggers the native reload.
                    	fpStored = true;
                    }
                }
                

    		// if it is not a delete entry, then continue processing for getting all FP and insert them to table link them using a fingerprint collection id
            if(!currentItem.isDelete()) {
    	       	
                // Any non-delete item counts as a change, even one whose missing metadata means
                // nothing is inserted.
                fpStored = true;
                   ArrayList<FPChunk> fpChunksTemp = currentItem.getFpChunks();
                   ArrayList<MetadataChunk> metadataChunk = currentItem.getMetadataChunks();
                   
                   // Fingerprints are stored only when metadata exists, and every metadata chunk
                   // links to all of the item's fingerprints.
                   if(metadataChunk!=null && metadataChunk.size()!=0){
                      ArrayList<Long> mappedFPIDs = new ArrayList<Long>();
                      for(int i = 0; i<fpChunksTemp.size(); i++) {
                         FPChunk currentFPChunk = fpChunksTemp.get(i);
                         byte[] currentFp = currentFPChunk.getFp();

                         if(currentFp == null) {
                             config.appendToDebugLog("loadCache: invalid bundle item (fingerprint data is null), item ID: "+bundleId);
                             throw new BundleException("invalid bundle item");
                         } else {
                            // The new row ID links core rows to this blob; -1 from insert means
                            // the write failed.
                            Long localDBRowID = insertFingerPrint(currentFp, "");
                            if(localDBRowID != -1) 
                                mappedFPIDs.add(localDBRowID); //Stored in local DB as a byte array
                            else {
                                config.appendToDebugLog("loadCache: failed to insert fingerprint data into local database");
                                throw new DBUpdateException("failed to insert fingerprint data into local database");
                            }         
                         }
                      }

                      for(int j = 0; j<metadataChunk.size(); j++) {
    		            MetadataChunk metaDataChunkTemp = metadataChunk.get(j);
                        String currentMetaData = metaDataChunkTemp.getMetadataXML();
                        if(currentMetaData == null || currentMetaData.length() == 0) {
                            config.appendToDebugLog("loadCache: invalid bundle item (metadata is null) - ID: "+bundleId);
                            throw new BundleException("invalid bundle item");
                        }

                         GNParseBundleXML bundleParser = new GNParseBundleXML(currentMetaData);
                         GNParseBundleXML.GNBundleData bundleData = bundleParser.parse();

                         // One core row per track per fingerprint: an album of 2 tracks with 3
                         // fingerprints gives 6 core rows, each fingerprint row shared by both
                         // tracks.
                         for (int k = 0; k<bundleData.albumTracks.size();k++) {
                           for(int l = 0;l<mappedFPIDs.size();l++) {
                               Long localDBRowID = mappedFPIDs.get(l);                               
                               GNParseBundleXML.Track trackInfo  = bundleData.albumTracks.get(k);
                               // localDBRowID + tmpStr turns the Long into its decimal text, the
                               // form stored in the fingerprint-ID column.
                               long superRowID = insertMetaData(bundleData.albumTitle, bundleData.gnid, trackInfo.gnid,
                                                                trackInfo.trackTitle, trackInfo.artist,
                            		                            bundleData.language, 
                            		                            currentItem.getStartDate().getTime(), 
                            		                            currentItem.getEndDate().getTime(), 
                            		                            localDBRowID+tmpStr, currentItem.getId(), currentItem.getRevision());
                             if(superRowID != -1){
                            	 for(int M = 0; M< trackInfo.TrackExternalIDs.size(); M++) {
                            		 GNParseBundleXML.ExternalID tempExID = trackInfo.TrackExternalIDs.get(M);
                            		 String source = tempExID.source;
                            		 String exID = tempExID.exID;
                            		 // External IDs with an empty source or ID are dropped without
                            		 // a log; kept ones are stored as type "XID" with a 24-byte
                            		 // zero blob, linked by the new core row ID.
                            		 if (source != null && source.length() != 0 && exID != null && exID.length() != 0)
           		                        if(insertExtendedMetaData((int)superRowID,"XID",tempExID.source,tempExID.exID,new byte[24])

           		                        		==-1) {
           		                     	       config.appendToDebugLog("loadCache: failed to insert metadata into local database");
           		                     		   throw new DBUpdateException("failed to insert metadata into local database");
           		                     	       }
                            	 }
                             }else {
                        config.appendToDebugLog("loadCache: failed to insert metadata into local database");
                   		throw new DBUpdateException("failed to insert metadata into local database");
                       }    
                           }
                        }
                      }
                   }
            }              
    	}
	    }
		catch (DBUpdateException e) {
            throw e;
		}
		catch (BundleException e) {
            throw e;
		}
		catch (Exception e) {
            throw new BundleException("bundle contains invalid data");
		}

        return fpStored;
	}

     /**
      * Opens read-only only when no handle is open and closes the shared handle afterwards.
      */
     private boolean isBundleIdAvailableInCache(String bundleId) {
    	if (!openCache(SQLiteDatabase.OPEN_READONLY))
        	return false;
    	
		String queryString = "SELECT " + KEY_COLLECTION_BUNDLEID + " FROM " + 
		 		 TABLE_BUNDLE_ID_COLLECTION + " WHERE " + KEY_COLLECTION_BUNDLEID + " = ?";
		Cursor c = localDB.rawQuery(queryString, new String[] { bundleId });
		boolean result = (c.getCount() > 0);
		if (c != null) c.close();
		closeCache();
		
		return result;
}
     
	/**
	 * Removes the fingerprint row linked from this core row, then the core row, then its extended
	 * rows. Returns false only if the core delete removed nothing. A fingerprint row already removed
	 * with another core row that shares it, and missing extended rows, are normal.
	 */
	private boolean deleteMetaDataWhereMetaDataID (int metaDataId) {

      if(metaDataId == -1) {
         return false;
      }

      // Inside a bundle load this reuses the open read-write handle, so all three deletes join the
      // transaction and roll back with it.
      if (!openCache(SQLiteDatabase.OPEN_READWRITE)) {
   	     config.appendToDebugLog("loadCache error: Failed to open local database for update");
   	     return false;
      }

      String tempFPid = "SELECT " + KEY_CORE_FPID + " FROM " + 
                          TABLE_METADATA_CORE + " WHERE " +
                          KEY_CORE_ID + " = " + " \"" + metaDataId + "\"";

      Cursor d = localDB.rawQuery(tempFPid, null);

      int rowsDeleted = 0;
      boolean success = true;

        if (d!=null) {
          d.moveToFirst();
          // The fingerprint ID stored as text is parsed back to an int for the delete condition.
          int tempfpID = Integer.parseInt(d.getString(d.getColumnIndex(KEY_CORE_FPID)));
          rowsDeleted = localDB.delete(TABLE_REFERENCE_FP, KEY_FP_ID
                            	   + " = " + "\"" + tempfpID + "\"", null);
          if (rowsDeleted == 0) {
			  config.appendToDebugLog("warning: loadCache - failed to remove old fingerprint from local database");
          }
          d.close();
        }

        rowsDeleted = localDB.delete(TABLE_METADATA_CORE, KEY_CORE_ID
           	         + " = " + "\"" + metaDataId + "\"", null);
        if (rowsDeleted == 0) {
        	config.appendToDebugLog("warning: loadCache - failed to remove old metadata from local database");
        	success = false;
        }

        rowsDeleted = localDB.delete(TABLE_METADATA_EXTENDED, KEY_METADATA_METADATAID
                               	         + " = " + "\"" + metaDataId + "\"", null);

               // The number of rows deleted can be 0 for extended metadata, so this only logs a warning
        if (rowsDeleted == 0) {
        	config.appendToDebugLog("warning: loadCache - failed to remove old extendede metadata from local database");
        }
        return success;
	}
        
    /**
     * Does nothing when the handle is null or already closed.
     */
    private void closeCache() {
		if (localDB != null && localDB.isOpen())
			localDB.close();
    }
    
    /**
     * Returns true at once when a handle is already open, whatever mode it was opened in, so a
     * read-only request during a write transaction gets the read-write handle. Otherwise it opens
     * dbFilePath in openMode and reports an open failure as false.
     */
    private boolean openCache(int openMode) {
    	try {
    		if (localDB != null && localDB.isOpen()) return true;
    		localDB = SQLiteDatabase.openDatabase(dbFilePath, null, openMode);
    		return localDB.isOpen();
    	} catch (SQLiteException e) {
    		return false;
    	}
    }
    
    /**
     * SQLiteDatabase.insert returns the new row ID, or -1 on error.
     */
    private long insertBundleID(String bundleId) {
        ContentValues dbValues = new ContentValues();
        dbValues.put(KEY_COLLECTION_BUNDLEID, bundleId); 
        return localDB.insert(TABLE_BUNDLE_ID_COLLECTION, null, dbValues);
    }

	/**
	 * The version column receives the given string; the only caller passes "".
	 */
	private long insertFingerPrint(byte[] fp, String metadata) {
		ContentValues dbValues = new ContentValues();
		dbValues.put(KEY_FP_FPBLOB, fp);
		dbValues.put(KEY_FP_VERSION, metadata);
		return localDB.insert(TABLE_REFERENCE_FP, null, dbValues);
	}



	/**
	 * Text fields and both dates are encrypted, the dates as the encrypted decimal text of epoch
	 * milliseconds. The fingerprint ID, bundle item ID and revision stay in the clear so queries
	 * can match them.
	 */
	private long insertMetaData(String albumTitle, String albumTui, String trackTui, 
			String trackTitle, String trackArtist, String language, 
			long startDate, long endDate, String fpID,String bundleitemID,int itemRevision) {
		ContentValues dbValues = new ContentValues();
		
		albumTitle = encryptStringFromString(albumTitle);
		albumTui = encryptStringFromString(albumTui);
		trackTui = encryptStringFromString(trackTui);
		trackTitle = encryptStringFromString(trackTitle);
		trackArtist = encryptStringFromString(trackArtist);
		language = encryptStringFromString(language);
		String sStartDate = encryptStringFromString(String.valueOf(startDate));
		String sEndDate = encryptStringFromString(String.valueOf(endDate));
		
		dbValues.put(this.KEY_CORE_ALBUMTITLE, albumTitle);
		dbValues.put(this.KEY_CORE_ALBUMTUI, albumTui);
		dbValues.put(this.KEY_CORE_TRACKTUI, trackTui);
		dbValues.put(this.KEY_CORE_TRACKTITLE, trackTitle);
		dbValues.put(this.KEY_CORE_TRACKARTIST, trackArtist);
		dbValues.put(this.KEY_CORE_LANGUAGE, language);
		dbValues.put(this.KEY_CORE_STARTDATE, sStartDate);
		dbValues.put(this.KEY_CORE_ENDDATE, sEndDate);
		dbValues.put(this.KEY_CORE_FPID, fpID);
		dbValues.put(this.KEY_CORE_METADATABUNDLEID,bundleitemID);
		dbValues.put(this.KEY_CORE_METADATABUNDLEREV,itemRevision);
		return localDB.insert(TABLE_METADATA_CORE, null, dbValues);
	}

	public long insertExtendedMetaData(int metaDataId, String type, String source, String UID, byte[] data) {

        // Source and UID are encrypted; type and blob are stored as given.
        source = encryptStringFromString(source);
        UID = encryptStringFromString(UID);
		ContentValues vals = new ContentValues();
        vals.put(KEY_METADATA_DATA, data);
        vals.put(KEY_METADATA_METADATAID, metaDataId);
        vals.put(KEY_METADATA_METADATATYPE, type);
        vals.put(KEY_METADATA_SOURCE, source);
        vals.put(KEY_METADATA_UID, UID);
        return localDB.insert(TABLE_METADATA_EXTENDED, null, vals);
	}

	/**
	 * For each index, reads one core row by offset when singleMatch is set, or else every core row
	 * that shares that row's fingerprint. It skips rows outside their validity period, decrypts
	 * the fields and attaches external IDs as link data. Closes the shared handle at the end and
	 * returns null when no row qualifies.
	 */
	GNSearchResponse[] getMetadata(int [] indexes, boolean singleMatch) {
		
		GNSearchResponse [] gnResponses = null;
		ArrayList<GNSearchResponse> tempresponses = new ArrayList<GNSearchResponse>();
        GNLinkData [] gnLinkData;
		if (!openCache(SQLiteDatabase.OPEN_READONLY)) {
			config.appendToDebugLog("local lookup: failed to open local database");
			return null;
		}
		String tempQuery = "";
	    
		Cursor d =null ;
		for(int index=0;index<indexes.length; index ++) {
			
			if(singleMatch) {
				// OFFSET counts from 0 in the table's row order, so index 5 reads the sixth core
				// row.
				tempQuery = "SELECT * from " + TABLE_METADATA_CORE + " LIMIT 1 OFFSET " + indexes[index];
				d = getCursor(tempQuery);
			 } else {
			    
			    String fingerPrintID = "";
				tempQuery = "SELECT * from " + TABLE_METADATA_CORE + " LIMIT 1 OFFSET " + indexes[index];
				Cursor e =  getCursor(tempQuery);
				// Past the end of the table fingerPrintID stays "", and the follow-up query finds
				// nothing because inserts always write a row ID there.
				if(e.moveToFirst()) {
 				   fingerPrintID = e.getString(fpBlobIdColumn);
				}
				e.close();
				
				tempQuery = "SELECT * from " + TABLE_METADATA_CORE + " Where " +
				       KEY_CORE_FPID + " ='" + fingerPrintID + "'";

				d = getCursor(tempQuery);
			}
			if(d.isBeforeFirst()) {

			   while(d.moveToNext()) {
                  // skip entries outside their validity period
                  long currentTime = System.currentTimeMillis();
                  long startTime = Long.parseLong(decryptStringFromString(d.getString(startDateColumn)));
                  long endTime = Long.parseLong(decryptStringFromString(d.getString(endDateColumn)));
                
                  // Validity is inclusive: a row with start 1000 and end 2000 is returned at times
                  // 1000 through 2000 and skipped at 2001.
                  if(currentTime>endTime || currentTime<startTime){
            	     continue;
                    }
                  
                  String trackTui = decryptStringFromString(d.getString(trackGnIdColumn));
                  String trackTitle = decryptStringFromString(d.getString(trackTitleColumn));
                  String trackArtist = decryptStringFromString(d.getString(artistNameColumn));
                  String albumTitle = decryptStringFromString(d.getString(albumNameColumn));
                  String albumTui = decryptStringFromString(d.getString(albumGnIdColumn));
                  String language = decryptStringFromString(d.getString(languageColumn));
                  
                  String metadataID = d.getString(coreMetadataIdColumn);
                  Cursor f = getCursor("SELECT * from " + TABLE_METADATA_EXTENDED + " Where " +
			      KEY_METADATA_METADATAID + " ='" + metadataID + "'");

			      // Each extended row becomes one GNLinkData of (source, UID); with no rows the
			      // link data is null rather than an empty array.
			      int numberOfLinks = f.getCount();
          
			      if(numberOfLinks>0) {
                    gnLinkData = new GNLinkData[numberOfLinks];
                    int count = 0;
             
                    if(f.isBeforeFirst()) {
                       while(f.moveToNext()) {
                    	   String uid = decryptStringFromString(f.getString(extMetadataIdColumn));
                           String source = decryptStringFromString(f.getString(sourceColumn));
                           GNLinkData gnLinkDataTemp = new GNLinkData(source, uid);
                    	   gnLinkData[count++] = gnLinkDataTemp;            	   
                        }
                    }
                  
                  }else
               	    gnLinkData =  null;
			       f.close();

                  GNSearchResponse response;
                  
                  response = setLocalGNSearchResponse("OK", gnLinkData, trackTui, albumTui, albumTitle, trackArtist, trackTitle, language);          
                  tempresponses.add(response);
			    }
			}
			d.close();

		}

		int len = tempresponses.size();
		if (len > 0){
			gnResponses = new GNSearchResponse[len];
			tempresponses.toArray(gnResponses);
		}			

		if (d != null)
			d.close();
		// Closes the shared handle, so each call opens it anew through openCache.
		localDB.close();
		
		return gnResponses;
	}
	
	/**
	 * Deletes every row of all four tables, including the bundle-ID list, so earlier bundles can
	 * be loaded again; VACUUM on request shrinks the file. A null dbFilePath makes new File throw,
	 * which is caught and returns false like an open failure.
	 */
	protected boolean clearTables(boolean defrag) {
    	try {
    		if (!(new File(dbFilePath).exists())) {
    			String msg = "Calling clearCache() but local database doesn't exist";
    			config.appendToDebugLog(msg);
    			return false;
    		}
    		
    		localDB = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	}
    	catch (Exception e) {
    		String msg = "clearCache(): failed to open local database";
			config.appendToDebugLog(msg);
			return false;
    	}
		localDB.delete(TABLE_REFERENCE_FP, null, null);
		localDB.delete(TABLE_METADATA_CORE, null, null);
		localDB.delete(TABLE_METADATA_EXTENDED, null, null);
		localDB.delete(TABLE_BUNDLE_ID_COLLECTION, null, null);
    	if (defrag) localDB.execSQL("VACUUM");
    	localDB.close();
    	return true;
	}

	/**
	 * Runs raw SQL with no bound arguments; callers concatenate ID values into the query text.
	 */
	private Cursor getCursor (String queryString)
	{
		return localDB.rawQuery(queryString, null);
	}

    /**
     * Builds a response holding only what the cache stores: all other constructor arguments are
     * null, and the artist name fills two positions.
     */
    private GNSearchResponse setLocalGNSearchResponse(String responseStatus, GNLinkData []tempGNResponseLinkData, 
			String tui, String tuiAlbum, String responseAlbumTitle, String responseArtist, 
			String responseTrackTitle, String responseLanguage) {

        return new GNSearchResponse(responseStatus,responseAlbumTitle,
					null,
					responseArtist,
					null,
					null,
					responseArtist,
					null,
					null,
					responseTrackTitle,
					tui,
					null,
					null,
					tuiAlbum,
					null,
					null,
					tempGNResponseLinkData,
					null,
					null,
					null,
					"SongDurationHolder",
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					true,
					responseLanguage);
    }

	/**
	 * Non-blocking reader/writer flag: readers are counted while no change is in progress, a
	 * writer needs no readers and no other writer, and a refused request returns false at once
	 * instead of waiting. Each successful get must be paired with its release.
	 */
	class CacheLock {
		/**
		 * Number of lookups currently holding the read lock.
		 */
		private int local_query_counter = 0;
		private volatile boolean cacheModInProgress = false;
		
		synchronized boolean getReadLock() {
			if (!cacheModInProgress) {
				local_query_counter++;
				return true;
			}
			return false;
		}
		
		synchronized boolean getWriteLock() {
			if (!cacheModInProgress && local_query_counter == 0){
				cacheModInProgress = true;
				return true;
			}
			return false;
		}
		
		synchronized void releaseReadLock() {
			local_query_counter--;
		}
		
		synchronized void releaseWriteLock() {
			cacheModInProgress = false;
		}
	}
	
	
   /**
    * Thrown for local database write failures; setUpCacheFromBundle turns it into
    * DB_UPDATE_FAILED.
    */
   class DBUpdateException extends Exception {
	private static final long serialVersionUID = 1L;

public DBUpdateException() {super();}
       public DBUpdateException(String s){
       		super(s);
       	}
   }
   
}
