/*
 * Immutable wrapper of one URL string, created only inside the package.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * The 12TONESMFMF link of a matched track.
 */
public class GNTwelveToneSMFMF
{
	private String url;

	GNTwelveToneSMFMF(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}
}
