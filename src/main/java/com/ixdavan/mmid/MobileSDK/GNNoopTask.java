/*
 * Posts a fixed NOOP XML query to the URL passed as the task's first argument, off the UI thread,
 * and returns whether the server answered with HTTP status 200.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

class GNNoopTask extends AsyncTask<String, Void, Boolean>
{
	@Override
	protected Boolean doInBackground(String... params)
	{
		// Stays false unless a response with status 200 arrives, so every caught exception also
		// yields false.
		Boolean returncode = false;
		String url = params[0];
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);
		request.addHeader("Content-Type", "text/xml");
		HttpResponse response = null;
		String noop_query = "<QUERIES><QUERY CMD=\"NOOP\"/></QUERIES>";

		try
		{
			// The query is sent as a UTF-8 body under a text/xml content type.
			request.setEntity(new StringEntity(noop_query, HTTP.UTF_8));
			response = httpClient.execute(request);
				
			// Any status other than 200, redirects included, counts as failure.
			if (response.getStatusLine().getStatusCode() == 200)
				returncode = true;
			else
				returncode = false;

		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			Log.e("Ixdavan MobileSDK", "UnsupportedEncodingException in NOOP");
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
			Log.e("Ixdavan MobileSDK", "ClientProtocolException in NOOP");
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Ixdavan MobileSDK", "Exception in NOOP");
		}
		
		return returncode;
	}
}
