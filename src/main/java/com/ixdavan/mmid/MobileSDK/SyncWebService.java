package com.ixdavan.mmid.MobileSDK;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * This class is used to send HTTP requests with HTTP GET method 
 * and get the response synchronously. Returns the response as a string.  
 * 
 */
public class SyncWebService {

	/**
	 *  This method will send an HTTP GET request and obtain the response synchronously
	 *  @param url Needs complete url that has the query string. Needs to be formatted properly.
	 *  @return response body from the server, or null on failure 
	 */
	String getStringFromHttpGetURL(String url) {
		byte[] data = getDataFromHttpGetURL(url);
		try {
			return data == null ? null : new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 *  The byte form of getStringFromHttpGetURL, for binary replies such as images.
	 *  @return response body from the server, or null on failure
	 */
	byte[] getDataFromHttpGetURL(String url) {
		// Blocks the calling thread until the reply arrives or a timeout or error occurs.
		HttpGet httpGet;
		HttpResponse response;
		HttpEntity entity;
		try {
			
			// make a http get
			httpGet = new HttpGet(url);
			
			// set connection parameters
			BasicHttpParams httpParameters = new BasicHttpParams();
			
			// Set the timeout in milliseconds until a connection is established (40s).
			HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds 
			// which is the timeout for waiting for data (60s).
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			
			// A new client with these timeouts is built on every call.
			HttpClient client = new DefaultHttpClient(httpParameters);
			response = client.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 returns null, so callers cannot tell it apart from a
			// network failure or an empty body.
			if (status != 200) {
				return null;
			}
			entity = response.getEntity();
			if (entity != null) {
				return EntityUtils.toByteArray(entity);
			} else {
				return null;
			}
		} catch (Exception e) {
			// Every exception, including timeouts, is turned into a null result.
			return null;
		}
	}

}
