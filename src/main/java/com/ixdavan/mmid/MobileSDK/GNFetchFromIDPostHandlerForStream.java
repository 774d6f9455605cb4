/*
 * Parses a web-service XML reply for a fetch by ID and, after the album parsing inherited from the
 * parent handler, stamps the stored song position onto the first search response of the shared
 * result.
 */
package com.ixdavan.mmid.MobileSDK;

import org.w3c.dom.Node;

class GNFetchFromIDPostHandlerForStream extends GNAlbumFetchFromIDPostHandler {

	private int songPosition;
	
	GNFetchFromIDPostHandlerForStream(GNConfig config, GNSearchResultReady handler, GNSearchResult result, FPXCallback callback, String gnId,  int songPosition){
		super(config, handler,result,callback,gnId);
		this.songPosition = songPosition;
	}

	@Override
	protected void parseResponses(Node node){
		super.parseResponses(node);
		GNSearchResponse [] sr = result.getResponses();
		// Only the first response gets the position; a null or empty array is skipped.
		if (sr != null && sr.length>0){
			sr[0].setSongPosition(songPosition);
		}
	}
	
	@Override
	public void postResult(String webXmlResponse, int httpStatus,
			String contentType) {
		// Only status 200 gets parsed; any other status leaves the result unchanged here.
		if (httpStatus != 408 && httpStatus != 500 && httpStatus == 200) {
			GNAssert.Assert(webXmlResponse != null, "resultData is null");
			Node node = GNDOM.parseDOM(webXmlResponse);
			// A null root means the XML failed to parse, so the result carries an invalid-data
			// error instead of responses.
			if (node == null) {
				result.setErrCode(GNResult.WSInvalidDataFormatFailure);
				result.setErrMessage("webservices xml can't be parsed");
			} else {
				parseResponses(node);
			}
		}
	}

	
}
