/*
 * Runs one lyric-fragment search. formatXML builds a LYRIC_SEARCH query from the fragment and
 * artist, and wraps it in an authenticated QUERIES envelope using the client, user, language,
 * version and country from config. doPost sends it through FpxWebService with a 60-second timer.
 * postResult takes the response and writes either an error code and message or an array of
 * GNSearchResponse objects into the shared result. result must be non-null before formatXML runs,
 * and resultData and httpStatusCode stay null and -1 until postResult is called.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

class GNLyricFragmentSearchPostHandler implements GNPostHandler
{

	protected GNConfig config;
	protected String resultData;
	protected int httpStatusCode;
	protected GNSearchResultReady resultReady;
	protected GNSearchResult result;
	protected String lyricFragment;
	protected String artist;
	private FPXCallback callback;

	GNLyricFragmentSearchPostHandler( GNConfig config, GNSearchResultReady resultReady,GNSearchResult result, FPXCallback callback, String lyricFragment, String artist )
	{
		this.config = config;
		this.resultData = null;
		// -1 marks that no HTTP response has arrived yet.
		this.httpStatusCode = -1;
		this.resultReady = resultReady;
		this.result = result;
		this.callback = callback;
		this.lyricFragment = lyricFragment;
		this.artist = artist;
	}

	String getResultData()
	{
		return resultData;
	}

	/* Implemented virtual */
	public String formatXML()
	{
		String clientId = config.getProperty( "clientId" );
		String userId = config.getProtectedProperty( "userId" );
		String lang = config.getProperty( "content.lang" );
		String version = config.getProperty( "version" );
		String country = config.getProperty( "content.country" );

		GNAssert.Assert( result != null, "result is null" );

		GNLyricFragmentQueryElement query = new GNLyricFragmentQueryElement( lyricFragment, artist );
		String queryXML = GNQuery.formatAuthQuery( clientId, userId, version, lang, query, country );
		return queryXML;
	}

	private static class GNLyricFragmentQueryElement extends GNQuery
	{
		protected String lyricFragment;
		protected String artist;
		GNLyricFragmentQueryElement(String lyricFragment, String artist)
		{
			// htmlEncode escapes markup characters, so a fragment such as "rock & roll" is sent as
			// "rock &amp; roll" and cannot break the surrounding XML.
			this.lyricFragment = TextUtils.htmlEncode( lyricFragment );
			this.artist = TextUtils.htmlEncode( artist );
		}

		@Override
		String formatXML()
		{
			String queryf =
				"<QUERY CMD=\"LYRIC_SEARCH\">\n<TEXT TYPE=\"ARTIST\">%s</TEXT>\n<TEXT TYPE=\"LYRIC_FRAGMENT\">%s</TEXT>\n</QUERY>\n";
			// Argument order matters: the first %s fills the ARTIST text and the second fills the
			// LYRIC_FRAGMENT text.
			String queryXML = String.format( queryf, artist, lyricFragment );
			return queryXML;
		}
	}

	/* Implemented virtual */
	public void doPost( String queryXML )
	{
		int timeoutSeconds = 60;

		FpxWebService webService =
			new FpxWebService( queryXML, true, config, this, this.callback );
		// The timer is set before the blocking post and cancelled as soon as the post returns.
		webService.setTimerAndWebservicesBlockingPost( timeoutSeconds );
		webService.webservicesBlockingPost();
		webService.cancelTimer();
	}

	/* Implemented virtual */
	public void postResult( String resultData, int httpStatus, String httpStatusString )
	{
		this.resultData = resultData;
		this.httpStatusCode = httpStatus;

		// 408 becomes WSNetworkFailure, 500 becomes 5004 with only the bare status text, and any
		// other non-200 becomes WSFailure. For example, 404 with "Not Found" yields the message
		// "webservices http status: 404 : Not Found". Only 200 reaches XML parsing.
		if(this.httpStatusCode == 408){ //Timeout error
			result.setErrCode(GNResult.WSNetworkFailure);
			String message = "webservices http status: " + this.httpStatusCode + " : " + httpStatusString;
			result.setErrMessage( message );
		}
		else if(this.httpStatusCode == 500) { // server error
			result.setErrCode(5004);
			String message = httpStatusString;
			result.setErrMessage(message);
		}
		else if (this.httpStatusCode != 200){ //other http errors
			result.setErrCode(GNResult.WSFailure);
			String httpStatusMessage = "webservices http status: " + this.httpStatusCode + " : " + httpStatusString;

			result.setErrMessage( httpStatusMessage );
		}
		else
		{
			GNAssert.Assert( this.resultData != null, "resultData is null" );
			Node topNode = GNDOM.parseDOM( this.resultData );
			// A null top node means the body was not parseable XML, so the result gets
			// WSInvalidDataFormatFailure and no responses.
			if ( topNode == null ) // unable to parse xml response
			{
				String errorMessage = "webservices xml can't be parsed";

				result.setErrCode(GNResult.WSInvalidDataFormatFailure);
				result.setErrMessage( errorMessage );
			}
			else
			{
				parseResponses( topNode );
			}
		}

	}

	protected void parseResponses( Node topNode )
	{
		// parseResponse returns a three-slot array holding the status string, the message string
		// and the result node, read here by position.
		Object results[] = GNDOM.parseResponse( topNode );

		String status = (String)results[0];
		String message = (String)results[1];
		Node resultNode = (Node)results[2];
		// NO_MATCH sets only a status code and leaves responses unset. ERROR copies the server
		// message into the error. Any other status builds responses.
		if ( status.equals( "NO_MATCH" ))
		{
			result.setStatusCode( GNResult.WSLyricFragmentSearchNoMatchStatus );

		}
		else if ( status.equals( "ERROR" ))
		{
			String statusMsg = "webservices error: " + message;
			result.setErrMessage( statusMsg );
			result.setErrCode(GNResult.WSFailure);

		}
		else {
			ArrayList<GNSearchResponse> responseList = new ArrayList<GNSearchResponse>();

			ArrayList<Node> lyricNodes = GNDOM.childNodesNamed(resultNode, "LYRIC");
			GNSearchResponse response = null;

			for (Node lyricNode : lyricNodes) {
				// Each LYRIC node becomes one response carrying its GN_ID, ARTIST and TITLE. The
				// artist name fills two constructor slots, and the response status is passed
				// through unchanged.
				String trackId = GNDOM.singleChildNodeValue(lyricNode, "GN_ID");
				String name = GNDOM.singleChildNodeValue(lyricNode, "ARTIST");
				String title = GNDOM.singleChildNodeValue(lyricNode, "TITLE");
				// The album is set only when there is exactly one ALBUM child; otherwise it is
				// null.
				String albumName = null;

				if (GNDOM.childNodesNamed(lyricNode, "ALBUM").size() == 1) {
					albumName = GNDOM.singleChildNodeValue(lyricNode, "ALBUM");
				}
				response = new GNSearchResponse(
						status,
						albumName,
						null,
						name,
						null,
						null,
						name,
						null,
						null,
						title,
						trackId,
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
						null);
				responseList.add(response);
			}
			// With no LYRIC children the result still receives an empty array rather than null.
			GNSearchResponse[] responseArray = responseList.toArray(new GNSearchResponse[responseList.size()]);
			result.setResponses(responseArray);
		}
	}
}
