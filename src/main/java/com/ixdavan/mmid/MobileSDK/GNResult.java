/*
 * Holds the outcome of a query: an error code with message, where 0 means no failure, a separate
 * status code for no-match outcomes, and the config used. The public constants are laid out in
 * numeric bands so range checks can classify a code. The setters are package-private, so only code
 * in this package fills a result.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * This class contains all the perform query operation result data
 */
public class GNResult 
{
	private int errCode;
	private String errMessage = "";
	private int statusCode;
	private GNConfig config;
	
	/**
	 * Band width for error codes: UnhandledError is 1000, FPX failures start at 3000 (3001 to
	 * 3003), web-services failures at 5000 (5001 to 5004) and album-id failures at 6000.
	 */
	private static final int ErrorStatusRange = 1000 ;
	/**
	 * No-match statuses sit above this base: 9001 for fingerprint search up to 9005 for album id.
	 */
	private static final int StatusBase = 9000 ;
    public static final int NoError = 0;
    
    
    public static final int UnhandledError = ErrorStatusRange*1 ;
    
    public static final int FPXFailure = UnhandledError+(ErrorStatusRange*2) ;
    public static final int FPXRecordingFailure = FPXFailure + 1  ; //recording failed.
    public static final int FPXFingerprintingFailure = FPXFailure + 2  ; //Fingerprinting failed.
    public static final int FPXNotMusic = FPXFailure + 3  ; //means processed audio is not music.
    
    
   
   
    public static final int WSFailure = FPXFailure+(ErrorStatusRange*2);
    public static final int WSNetworkFailure = WSFailure + 1;
    public static final int WSInvalidDataFormatFailure = WSFailure + 2 ;
    public static final int WSRegistrationInvalidClientIdFailure = WSFailure + 3;
    public static final int WSRegistrationFailure = WSFailure + 4;

    
   
    public static final int NoStatus = 0;
    public static final int  WSFingerprintSearchNoMatchStatus = StatusBase + 1 ;
    public static final int WSTextSearchNoMatchStatus = WSFingerprintSearchNoMatchStatus+1;
    public static final int WSLyricFragmentSearchNoMatchStatus = WSFingerprintSearchNoMatchStatus+2;
    public static final int WSAlbumFetchNoMatchStatus = WSFingerprintSearchNoMatchStatus+3;
    public static final int AlbumIdNoMatchStatus = WSFingerprintSearchNoMatchStatus+4;
    public static final int AlbumIdFailure = WSFailure+1000 ;  
    public static final int AlbumIdPartialFailure = AlbumIdFailure+1 ;
    
	
	// error accessors / mutators
	
  GNResult(GNConfig config)
  { 
    errCode = 0;
    statusCode = 0;

    assert config != null;
    this.config = config;
  }
	
	/**
	 * Copies config, error code and message; statusCode starts at 0 in the copy.
	 */
	GNResult(GNResult elem)
	{
		this(elem.config);
		setErrCode(elem.getErrCode());
		setErrMessage(elem.getErrMessage());
	}
	
	
	
  public boolean isFailure()
  {
    return errCode != 0;
  }
  
  public String getErrMessage()
  {
    return errMessage;
  }
  
  void setErrMessage(String message)
  {
    errMessage = message;
  }
  
  public int getErrCode()
  {
    return errCode;
  }
  
  void setErrCode(int code)
  {
    errCode = code;
  }
  
  public int getStatusCode()
  {
      return statusCode;
  }
    
  void setStatusCode(int status)
  {
      statusCode = status;
  }
  
  public GNConfig getConfig()
  {
    return config;
  }
  
  void setConfig(GNConfig currentConfig)
  {
    config = currentConfig;
  }
  /**
   * True for 3000 up to 4999, which covers the FPX codes.
   */
  public boolean isAnyFingerprintFailure()
  {
	  if(errCode >= GNResult.FPXFailure && errCode < WSFailure )
	  {
		  return true ;
	  }
	  return false;
  }
  public boolean isRecordingFailure()
  {
	  return errCode == GNResult.FPXRecordingFailure ;
  }
  
  public boolean isFingerprintingFailure()
  {
	  return errCode == GNResult.FPXFingerprintingFailure ;
  }
  /**
   * True for 5000 up to 5999, so the album-id codes from 6000 are excluded.
   */
  public boolean isAnyWebservicesFailure()
  {
	  if(errCode >= GNResult.WSFailure && errCode < AlbumIdFailure )
	  {
		  return true ;
	  }
	  return false;
  }
  public boolean isNetworkFailure()
  {
	  return errCode == GNResult.WSNetworkFailure;
  }
  public boolean isInvalidDataFormatFailure()
  {
	  return errCode == GNResult.WSInvalidDataFormatFailure ;
  }
  
  //Query status related checks.
  public boolean isAnySearchNoMatchStatus()
  {
	  if(  statusCode >= GNResult.WSFingerprintSearchNoMatchStatus && errCode <= GNResult.AlbumIdNoMatchStatus )
	  {
		  return true ;
	  }
	  return false ;
  }
  public boolean isFingerprintSearchNoMatchStatus()
  {
	  return statusCode ==  GNResult.WSFingerprintSearchNoMatchStatus ;
  }
  public boolean isTextSearchNoMatchStatus()
  {
	  return statusCode ==  GNResult.WSTextSearchNoMatchStatus ;
  }
  public boolean isAlbumFetchNoMatchStatus()
  {
	  return statusCode ==  GNResult.WSAlbumFetchNoMatchStatus ;
  }
  public boolean isLyricFragmentSearchNoMatchStatus()
  {
	  return statusCode ==  GNResult.WSLyricFragmentSearchNoMatchStatus ;
  }
  public boolean isAlbumIdNoMatchStatus()
  {
	  return statusCode ==  GNResult.AlbumIdNoMatchStatus ;
  }
  
  public boolean isAlbumIdPartialFailure()
  {
	  return statusCode ==  GNResult.AlbumIdPartialFailure ;
  }
  public boolean isAlbumIdFailure()
  {
	  return errCode ==  GNResult.AlbumIdFailure ;
  }
}
