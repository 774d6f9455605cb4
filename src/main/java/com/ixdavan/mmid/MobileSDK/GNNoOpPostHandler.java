package com.ixdavan.mmid.MobileSDK;

import android.os.AsyncTask;

/**
 * Post Handler that sends a NOOP query.
 */
class GNNoOpPostHandler extends AsyncTask<String, Void, Void> 
		implements GNPostHandler
{
	private GNConfig config;
	private FPXCallback callback;

	/**
	 * Stores the configuration and callback used for the post.
	 */
	public GNNoOpPostHandler(GNConfig config, FPXCallback callback)
	{
		// Both are passed on to FpxWebService in doInBackground, together with params[0].
		this.config = config;
		this.callback = callback;
	}
	
	/**
	 * Returns a no-op XML string. 
	 */
	public String formatXML() 
	{
		// Same NOOP body that GNNoopTask posts directly.
		return "<QUERIES><QUERY CMD=\"NOOP\"/></QUERIES>";
	}

	/**
	 * Does nothing. There's no matching XML for this Post Handler.
	 */
	public void postResult(String status, int errType, String errMsg) {}
	
	/** 
	 * Sets the timer and performs the post */
	@Override
	protected Void doInBackground(String... params) 
	{
		// Create the webservices object
		FpxWebService fpxWebService = new FpxWebService(params[0], true, config, this, callback);

		// Set the timer and perform the post
		fpxWebService.setTimerAndWebservicesBlockingPost(60);
		fpxWebService.webservicesBlockingPost();

		// Stop the timer once the post has returned
		fpxWebService.cancelTimer();
		
		// Nothing reaches onPostExecute; any result goes through the handler and callback given to
		// FpxWebService.
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void doPost(String posttext) {
	}
}
