package com.ixdavan.mmid.MobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * GNConfig provides configurable properties for the Ixdavan MobileSDK.  You need to have a call to GNConfig.init()
 * before using any Ixdavan library API's. 
 * @see GNConfig#init
 */
public class GNConfig implements Cloneable {

	/**
	 * Created for every config by the constructor. The cache methods below return ERROR instead of
	 * failing when it is null.
	 */
	protected GNLocalLookUp gnLocalLookUp = null;

	private static GNConfig defaultConfig = null;
	// all the properties of this instance
	private HashMap<String, String> publicProperties;
	// package-internal properties
	private HashMap<String, String> protectedProperties;

	private Context context;

	// instance of operation queue
	private GNOperationQueue opQueue;

	/**
	 * Static, so the registration state is shared by every GNConfig instance and clone, not kept
	 * per instance.
	 */
	private static boolean registerResultPending = false;

	private static boolean registerInvalidClientIdFailure = false;

	/**
	 * Serves as the initial value and also as the fallback whenever postSetCoverArtSizePreference
	 * rejects a list.
	 */
	private static String defaultCoverArtSizePreference = "SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE";

	// SharedPreferences-related constants

	static final String NET_PREFS_NAME = "Ixdavan Network Preferences";
	/**
	 * Key of the stored user id in the NET_PREFS_NAME preferences. getUserId and setUserId both
	 * use it, so the id persists across process restarts.
	 */
	static final String WEB_SERVICE_USER_ID_FLAG = "Ixdavan Web Service User ID";

	// default config constructor

	private GNConfig(String clientId, Context application) {

		// set up the key-val tables
		publicProperties = new HashMap<String, String>();
		// Every map must exist before createDeprecatedProperty and setDefaultPropertyValues fill
		// them.
		protectedProperties = new HashMap<String, String>();
		deprecatedProperty = new HashMap<String, String>();
		defaultPropertiesValues = new HashMap<String, String>();

		// public
		publicProperties.put("clientid", clientId);

		// protected
		protectedProperties.put("userid", null);

		// deprecated keys
		createDeprecatedProperty();

		// public
		publicProperties.put("content.lang", "eng");

		// Keys listed there accept only boolean spellings in setProperty. Their fallbacks are
		// separate from the initial values set here: content.coverart starts at "0" but falls back
		// to "1".
		setDefaultPropertyValues();

		// write the debug log to the sdcard by default
		publicProperties.put("debuglog", "/sdcard/ixdavan");
		publicProperties.put("debugenabled", "0");

		// getExternalCacheDir returns null when external storage is unavailable. In that case
		// cachepath holds an empty string rather than null.
		File cacheDir = application.getExternalCacheDir();
		if(null != cacheDir) {
			String cacheDirPath      = cacheDir.getPath();
			publicProperties.put("cachepath", cacheDirPath);
		}
		else{
			publicProperties.put("cachepath","");
		}

		// protected
		String webServicesHostname = String.format("c%s.web.cddbp.net",
				getClientIdShortForm(clientId));
		// The host is built from the client id part before the first '-'. For example,
		// "12345-ABCD" gives "c12345.web.cddbp.net".
		protectedProperties.put("webservices.hostname", webServicesHostname);
		protectedProperties.put("webservices.path", "/webapi/xml/1.0/");

		// public
		publicProperties.put("version", "3.3.2.3");

		// protected
		protectedProperties.put("webservices.httpsenabled", "1");

		// protected
		protectedProperties.put("network.compression", "1");

		// public
		publicProperties.put("content.coverart.genrecoverart", "1");

		// public
		publicProperties.put("content.coverart", "0");

		// public
		publicProperties.put("content.coverart.sizepreference",
				defaultCoverArtSizePreference);

		// public
		publicProperties.put("content.link.preferredsource", null);

		// public
		publicProperties.put("content.link.twelvetonesmfmf", "0");

		// public
		publicProperties.put("audiochecking", "0");

		// public
		publicProperties.put(
				"content.musicid.querypreference.minfingerprintblockrequired",
				"2");

		// public
		publicProperties.put("content.contributor.biography", "0");

		// public
		publicProperties.put("content.review", "0");

		// public
		publicProperties.put("content.contributor.images", "0");

		// public
		publicProperties.put("content.tempo", "0");

		// public
		publicProperties.put("content.mood", "0");

		// public
		publicProperties.put("content.origin", "0");

		// public
		publicProperties.put("content.era", "0");

		// public
		publicProperties.put("content.artisttype", "0");

		// public
		publicProperties.put("content.origin.level", "DEFAULT");

		// public
		publicProperties.put("content.era.level", "DEFAULT");

		// public
		publicProperties.put("content.artisttype.level", "DEFAULT");

		// public
		publicProperties.put("content.mood.level", "DEFAULT");

		// public
		publicProperties.put("content.tempo.level", "DEFAULT");

		// public
		publicProperties.put("content.genre.level", "DEFAULT");

		// public
		publicProperties.put("network.checking", "1");

		// public
		publicProperties.put(
				"content.musicid.querypreference.singlebestmatch", "1");

		publicProperties.put("content.country","");
		// public
		publicProperties.put("content.albumid.processall", "1");
		publicProperties.put("content.albumid.querypreference.usetagdata", "1");
		publicProperties.put("content.albumid.querypreference.usefingerprint","1");
		publicProperties.put("content.albumid.querypreference.usegn_id", "1");
		publicProperties.put("content.allowfullresponse", "0");

		// set up the operation queue
		context = application;
		// The queue and the local lookup are handed this config before the constructor finishes,
		// so the properties put after this point are not yet set when they are created.
		opQueue = new GNOperationQueue(this);
		// set up gnlocallookup
		gnLocalLookUp = new GNLocalLookUp(this);
		protectedProperties.put("content.noop.trigertime", "20");

		// Local lookup properties
		publicProperties.put("lookupmodelocalonly", "0");
		publicProperties.put("usetransition", "1");
		publicProperties.put("transitioninterval", "2");
		publicProperties.put("clearbufferinterval", "36000");
		publicProperties.put("audioquality", "4");
		protectedProperties.put("audioqualityenabled","0");
	}

	/**         
	 * define which options will be given default value
	 */

	HashMap<String, String> defaultPropertiesValues;

	/**
	 * Only keys put here get boolean-value checking in setProperty, and these are the values an
	 * unrecognised setting falls back to.
	 */
	private void setDefaultPropertyValues() {

		defaultPropertiesValues.put("content.albumid.processall", "1");
		defaultPropertiesValues.put("content.albumid.querypreference.usefingerprint", "1");
		defaultPropertiesValues.put("content.albumid.querypreference.usegn_id", "1");
		defaultPropertiesValues.put("content.albumid.querypreference.usetagdata", "1");
		defaultPropertiesValues.put("content.artisttype", "0");
		defaultPropertiesValues.put("content.contributor.biography", "0");
		defaultPropertiesValues.put("content.contributor.images", "0");
		defaultPropertiesValues.put("content.coverart", "1");
		defaultPropertiesValues.put("content.coverart.genrecoverart", "1");
		defaultPropertiesValues.put("content.era", "0");
		defaultPropertiesValues.put("content.mood", "0");
		defaultPropertiesValues.put("content.musicid.querypreference.singlebestmatch", "1");
		defaultPropertiesValues.put("content.origin", "0");
		defaultPropertiesValues.put("content.review", "0");
		defaultPropertiesValues.put("content.tempo", "0");
		defaultPropertiesValues.put("debugenabled", "0");
		defaultPropertiesValues.put("audiochecking", "0");
		defaultPropertiesValues.put("network.checking", "1");

		// local lookup default values
		defaultPropertiesValues.put("lookupmodelocalonly", "0");
		defaultPropertiesValues.put("localFpBlocks", "2");
		defaultPropertiesValues.put("content.allowfullresponse", "0");

		// transition interval
		defaultPropertiesValues.put("transitioninterval","2");
		defaultPropertiesValues.put("usetransition","1");
	}


	/**
	 * Delegates to the local lookup. Returns ERROR and logs when there is none.
	 */
	public GNCacheStatusEnum loadCache(String cachePath){
		GNCacheStatusEnum status;
		status = GNCacheStatusEnum.ERROR;

		if(null == gnLocalLookUp){
			appendToDebugLog("loadCache error: gnLocalLookUp object is null");
		}
		else{
			status = gnLocalLookUp.loadCache(cachePath);
		}

		return status;
	}

	/**
	 * Clears all the cache data used by the local library.
	 * @return the cache status
	 */

	public GNCacheStatusEnum clearCache(){
		GNCacheStatusEnum status;
		status = GNCacheStatusEnum.ERROR;
		if(null == gnLocalLookUp){
			appendToDebugLog("loadCache error: gnLocalLookUp object is null");
		}
		else{
			status = gnLocalLookUp.clearCache();
		}
		return status;
	}

	/**
	 * Clears the cache for the specified category.
	 * @param isLookupModeData selects which cached data is cleared
	 * @return the cache status, ERROR if there is no local lookup
	 */
	public GNCacheStatusEnum clearCache(boolean isLookupModeData){
		GNCacheStatusEnum status = GNCacheStatusEnum.ERROR;
		if(null != gnLocalLookUp){
			status = gnLocalLookUp.clearCache(isLookupModeData);
		}
		return status;
	}

	/**
	 * Initializes the Ixdavan Mobile SDK and returns the default config used to conduct GNOperations.
	 * Must be invoked with the application context, not an Activity, before using any other operations.
	 * Later calls must pass the same client id and application context and return the same config.
	 * 
	 * @param clientId Client ID used to conduct all Ixdavan operations for this app.
	 * @param application The application context.
	 * @return returns GNConfig object with default properties
	 * 
	 */

	public static GNConfig init(String clientId, Context application) {

		// Rejected because the static defaultConfig would otherwise keep the Activity alive past
		// its lifecycle.
		if(application instanceof Activity){
			throw new RuntimeException("GNConfig.init() should not be invoked with an Activity reference");
		}

		GNAssert.Assert((clientId != null) && (clientId.length() > 0), "invalid clientId");
		GNAssert.Assert(application != null, "invalid application");
		// Later calls must pass the same client id and the very same Context instance (compared by
		// reference), or a RuntimeException is thrown.
		if (defaultConfig != null){
			if(!defaultConfig.getProperty("clientid").equals(clientId))
				throw new RuntimeException( "clientId can't change after first invocation of GNConfig.init()");
			if(defaultConfig.getContext() != application)
				throw new RuntimeException( "application reference does not match first invocation of GNConfig.init()");
			return defaultConfig;
		}
		else{
			defaultConfig = new GNConfig(clientId,application);
			return defaultConfig;
		}
	}

	/**
	 * This is a shallow copy: the clone shares the property maps, context, queue and
	 * gnLocalLookUp. setProperty and setProtectedProperty swap in a copied map before writing, so
	 * after a write the two objects no longer see each other's values.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object clone() throws CloneNotSupportedException {
		GNConfig clonedObject = (GNConfig) super.clone();
		clonedObject.publicProperties = publicProperties;
		clonedObject.protectedProperties = protectedProperties;
		clonedObject.context = context;
		clonedObject.opQueue = opQueue;
		return clonedObject;
	}

	protected static GNConfig getDefaultConfig() {
		return defaultConfig;
	}

	/**
	 * Sets the property with <text>key</text> to the specified value.
	 * <p/>
	 * @param keyPassed One of several property keys included in the Ixdavan MobileSDK.
	 * @param value The respective value of the specified property key.
	 */
	@SuppressWarnings("unchecked")
	public void setProperty(String keyPassed, String value) {

		// Keys are case-insensitive. Locale.US keeps the lowercasing independent of the device
		// locale, such as the Turkish dotted and dotless i.
		String key = keyPassed.toLowerCase(Locale.US);

		// createDeprecatedProperty adds no entries, so keys pass through unchanged unless the
		// table is filled elsewhere.
		if(deprecatedProperty.containsKey(key)){
			key = getNewKeyFromDeprecatedTable(key);
		}

		// Copy-on-write: configs still holding the old map keep their values.
		publicProperties = (HashMap<String, String>) publicProperties.clone();
		GNAssert.Assert((key != null) && (key.length() > 0), "key is null");
		GNAssert.Assert(!key.equals("clientid"), "can't set clientId");
		GNAssert.Assert(!key.equals("version"), "can't set version");
		// Only keys that already exist can be set. This method never adds new keys.
		GNAssert.Assert(publicProperties.containsKey(key), "Property \"" + keyPassed + "\""
		+ " is not supported by this version of GNConfig");

		// For these keys, value must not be null. Only 1/0/true/True/false/False are stored.
		// Anything else, such as "yes" or "TRUE", silently stores the key's default.
		if (defaultPropertiesValues.containsKey(key)){
			if (value.equals("1") || value.equals("true") || value.equals("True")){
				publicProperties.put(key,value);
			}
			else if (value.equals("0") || value.equals("false") || value.equals("False")){
				publicProperties.put(key,value);
			} else{
				publicProperties.put(key,defaultPropertiesValues.get(key));
			}
		}else{
			publicProperties.put(key, value);
		}

		// post-process
		if (key.equals("debugenabled"))
			postSetDebugLogEnabled();
		if (key.equals("content.coverart.sizepreference"))
			postSetCoverArtSizePreference();
		if (key.equals("cachepath"))
			postSetCachePath();
	}

	/**
	 * Retrieve the value of the specified property key.
	 * 
	 * @param key Valid values listed in GNConfig.setProperty()
	 * @return String representation of the variable's value
	 */
	public String getProperty(String key) {
		// Same normalisation as setProperty, so lookups ignore case.
		key = key.toLowerCase(Locale.US);
		if(deprecatedProperty.containsKey(key)){
			key = getNewKeyFromDeprecatedTable(key);
		}
		GNAssert.Assert((key != null) && (key.length() > 0), "key is null");
		// Asserts that the key exists. A key whose value is null returns null.
		GNAssert.Assert(publicProperties.containsKey(key), "table does not contain key "
			+ "\"" + key + "\"");

		return publicProperties.get(key);
	}
	/**
	 * Retrieve the value of the specified property key for a Boolean.
	 * 
	 * @param key Valid values listed in GNConfig.setProperty()
	 * @return true if the value of the specified property key is true, false otherwise
	 */
	public boolean getBooleanProperty(String key) {
		// Any value other than the six recognised spellings yields false. For example, "TRUE" and
		// "yes" both read as false.
		String value = getProperty(key);
		GNAssert.Assert(value != null, "property is null");

		boolean propertyValue;
		propertyValue = false;

		if (value.equals("1") || value.equals("true") || value.equals("True")){ 
			propertyValue = true;
		}
		if (value.equals("0") || value.equals("false") || value.equals("False")){
			propertyValue = false;
		}
		return propertyValue;
	}

	/**
	 * Unlike getBooleanProperty, an unrecognised value throws here instead of reading as false.
	 */
	boolean getProtectedBooleanProperty(String keyPassed) {

		String key = keyPassed.toLowerCase(Locale.US);

		String value = getProtectedProperty(key);
		GNAssert.Assert(value != null, "property is null");

		boolean propertyValue;

		if (value.equals("1") || value.equals("true") || value.equals("True")) {
			propertyValue = true;
		} else if (value.equals("0") || value.equals("false")
				|| value.equals("False"))
		{
			propertyValue = false;
		} else
			throw new RuntimeException("getBooleanProperty can not be used to get non-Boolean property " 
					+ keyPassed
					+ ". Use getProperty instead.");
		return propertyValue;
	}

	String getProtectedProperty(String keyPassed) {

		String key = keyPassed.toLowerCase(Locale.US);

		GNAssert.Assert((key != null) && (key.length() > 0), "key is null");

		// userid always comes from shared preferences. The map entry is only a placeholder so that
		// setProtectedProperty accepts the key.
		if (key.equals("userid"))
			return getUserId();

		return protectedProperties.get(key);
	}

	@SuppressWarnings("unchecked")
	void setProtectedProperty(String keyPassed, String value) {

		String key = keyPassed.toLowerCase(Locale.US);
		GNAssert.Assert((key != null) && (key.length() > 0), "key is null");
		GNAssert.Assert(protectedProperties.containsKey(key), "table does not contain key "
			+ "\"" + keyPassed + "\"");

		// Copy-on-write, as in setProperty.
		protectedProperties = (HashMap<String, String>) protectedProperties
		.clone();
		protectedProperties.put(key, value);
	}

	String getClientIdShortForm(String clientId) {
		// Requires a '-' after the first character and returns the text before the first '-'. For
		// example, "123-abc-x" gives "123".
		int index = clientId.indexOf('-');
		GNAssert.Assert((index != -1) && (index != 0), "invalid clientId");

		StringTokenizer stringTokenizer = new StringTokenizer(clientId, "-");
		String short_clientid = stringTokenizer.nextToken();
		GNAssert.Assert(short_clientid != null, "no short client id");
		return short_clientid;
	}

	// methods provided for package access

	Context getContext() {
		return context;
	}

	String getUserId() {
		SharedPreferences netPrefs = context.getSharedPreferences(
				NET_PREFS_NAME, Context.MODE_PRIVATE);
		// Null means no user id has been stored yet, which isUserInfoAvailable treats as
		// unregistered.
		String userId = netPrefs.getString(WEB_SERVICE_USER_ID_FLAG, null);
		if (userId == null)
			return null;
		else
			return userId;
	}

	synchronized void setUserId(String userId) {
		// Any non-empty id makes isUserInfoAvailable true from then on. A null id throws before
		// the assert is reached.
		GNAssert.Assert(userId.length() > 0, "userId is the empty string");
		SharedPreferences netPrefs = context.getSharedPreferences(
				NET_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = netPrefs.edit();
		prefsEditor.putString(WEB_SERVICE_USER_ID_FLAG, userId);

		// Apply the edits!
		prefsEditor.commit();
	}

	boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
			return false;

		if (netInfo.isConnected() && netInfo.isAvailable())
			return true;

		return false;
	}

	/**
	 *
	 * @return returns true if library needs new userid and needs to register the client id, false otherwise
	 */
	synchronized boolean isRegisterNeeded() {
		// Checked in this order: an earlier invalid-client-id failure blocks registration until
		// cleared, then a request still in flight, then an already stored user id.
		if (registerInvalidClientIdFailure)
			return false;

		if (registerResultPending)
			return false;

		if (isUserInfoAvailable())
			return false;

		return true;
	}


	/**
	 * 
	 * @return returns true if user info has already been fetched,false otherwise
	 */
	synchronized boolean isUserInfoAvailable() {
		if (getUserId() != null)
			return true;

		return false;
	}

	/**
	 * 
	 * @return returns true if registration resulted in invalid client id failure,false otherwise
	 */
	synchronized boolean isRegisterInvalidClientIdFailure() {
		return registerInvalidClientIdFailure;
	}

	synchronized void setRegisterInvalidClientIdFailure(
			boolean invalidClientIdFailure) {
		registerInvalidClientIdFailure = invalidClientIdFailure;
	}

	/** Returns true if a register result is pending
	 */
	synchronized boolean isRegisterResultPending() {
		return registerResultPending;
	}

	/*
	 * Sets pending register result
	 */
	synchronized void setRegisterResultPending(boolean pending) {
		registerResultPending = pending;
	}

	/** returns the object that handles operation queue
	 * @return - The instance of GNOperationQueue
	 */
	GNOperationQueue getOpQueue() {
		return opQueue;
	}

	// post-set methods

	// set the debug log properties
	void postSetDebugLogEnabled() {
		// Throws for every other config, including clones of the default.
		if (this != getDefaultConfig())
			throw new RuntimeException(
			"can't set debugLogEnabled property on non-default GNConfig");

		// Turning logging off deletes debug.log and recorded.pcm in the debuglog directory.
		if (getBooleanProperty("debugEnabled" ) == false) {
			String logName = getProperty("debugLog" ) + "/debug.log";
			File file = new File(logName);
			if (file != null && file.exists()) {
				file.delete();
			}

			logName = getProperty("debugLog" ) + "/recorded.pcm";
			file = new File(logName);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}


	private void postSetCachePath() {
		if (null != gnLocalLookUp) {
			gnLocalLookUp.setCachePath(getProperty("cachepath"),true);
		}
	}
	//clean up cover art size preference setting
	void postSetCoverArtSizePreference() {
		// Tokens are trimmed and matched case-sensitively. A single unknown name discards the
		// whole list. For example, " LARGE ,XLARGE" becomes "LARGE,XLARGE", while "LARGE,small"
		// becomes the default. Duplicates are kept.
		boolean useDefaultPreference = false;
		int validFields = 0;
		StringBuilder cleanedUpSizePreference = new StringBuilder();
		String property = getProperty("content.coverart.sizepreference");
		StringTokenizer stringTokenizer = new StringTokenizer(property, ",");
		while (stringTokenizer.hasMoreTokens()) {
			String sizePreference = stringTokenizer.nextToken().trim();
			if (sizePreference.equals("LARGE")
					|| sizePreference.equals("XLARGE")
					|| sizePreference.equals("SMALL")
					|| sizePreference.equals("MEDIUM")
					|| sizePreference.equals("THUMBNAIL")) {
				cleanedUpSizePreference.append(sizePreference);
				cleanedUpSizePreference.append(",");
				validFields++;
			} else
				useDefaultPreference = true;

		}
		// Empty or comma-only input has no valid fields and also gets the default.
		if (validFields == 0)
			useDefaultPreference = true;
		else
			cleanedUpSizePreference.setLength(cleanedUpSizePreference.length() - 1);  // discard trailing ','
		if (useDefaultPreference) {
			// Writes directly into the map, bypassing setProperty's checks and the copy-on-write
			// step.
			publicProperties.put("content.coverart.sizepreference",
					defaultCoverArtSizePreference);
		} else
			publicProperties.put("content.coverart.sizepreference",
					cleanedUpSizePreference.toString());
	}

	HashMap<String, String> deprecatedProperty;

	void createDeprecatedProperty(){

	}

	String getNewKeyFromDeprecatedTable(String key){
		return deprecatedProperty.get(key);
	}

	// accessing the log

	synchronized void appendToDebugLog(String s) {
		// Null entries are dropped, and so is everything while logging is off.
		if (s == null)
			return;

		if (getBooleanProperty("debugEnabled" ) == false) {
			return;
		}

		String entryString = s;

		String logName = getProperty("debugLog" ) + "/debug.log";
		File file = new File(logName);

		try {
			// mkdir creates only the last directory level. If the parent is missing, the file
			// write is skipped but the entry still goes to logcat.
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdir();
			}

			// An empty entry throws here, and the catch reports it only as "Can't write to log
			// file."
			char lastChar = entryString.charAt(entryString.length() - 1);
			if (lastChar != '\n') {
				StringBuilder stringBuilder = new StringBuilder(entryString
						.length() + 1);
				stringBuilder.append(entryString);
				stringBuilder.append('\n');
				entryString = stringBuilder.toString();
			}
			if(dir.exists()) {
				boolean result = GNUtil.appendUTF8(logName, entryString);
				GNAssert.Assert(result, "append to log failed");
			}
			Log.d("Ixdavan MobileSDK", entryString);
		} catch (Exception e) {
			Log.d("Ixdavan MobileSDK", "Can't write to log file.");
		}
	}
}
