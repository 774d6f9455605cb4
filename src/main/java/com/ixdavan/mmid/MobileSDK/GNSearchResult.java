package com.ixdavan.mmid.MobileSDK;

/**
 * A GNSearchResult holds information about a music match from the given fingerprint.
 */
public class GNSearchResult extends GNFingerprintResult
{

	/**
	 * Stays null until setResponses is called. Both getters treat null as no responses.
	 */
	private GNSearchResponse[] responses = null;

	/**
	 * For internal use only
	 */
	GNSearchResult(GNConfig config)
	{
		super(config);
	}
	
	/**
	 * For internal use only
	 */
	GNSearchResult(GNResult result)
	{
		super( result );
	}
	
	void setResponses( GNSearchResponse[] inResponses )
	{
		responses = inResponses;
	}

	/**
	 * Get an array of search responses describing matching metadata. 
	 * On no match...
	 *              <ul>
	 *                  <li> statusString = "NO_MATCH"
	 *                  <li> statusCode = 9002
	 *                  <li> Array length = 0
	 *              </ul>
	 * <br>
	 * On successful match...
	 *              <ul>
	 *                  <li> statusCode = 0
	 *                  <li> Array length > 0
	 *              </ul>
	 * <br>
	 * On error of some kind...
	 *              <ul>
	 *                  <li> statusString = "ERROR"
	 *                  <li> statusCode > 0
	 *                  <li> Array length = 0
	 *              </ul>
	 * 
	 * @return an array of search responses.
	 *            <br>
	 *            NOTE: the array is non-null.
	 */
	public GNSearchResponse[] getResponses()
	{
		if ( responses == null ) return new GNSearchResponse[0];
		
		return responses;
	}
	
	/**
	 * Get the best matching search response.
	 * 
	 * @return best matching search response, or null if there is none
	 */
	public GNSearchResponse getBestResponse()
	{
		if ( responses == null || responses.length == 0 ) return null;
		
		// Takes the first element as best, so it depends on the order the setter received. The
		// text search handler keeps document order.
		return responses[0];
	}
}
