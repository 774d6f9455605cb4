/*
 * Extends GNResult with the fingerprint XML. fingerprintData stays null unless setFingerprintData
 * runs, which is what callers see on failure. One constructor starts from the config, the other
 * from an existing GNResult.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * A GNFingerprintResult holds the fingerprint XML of the audio, or the error that stopped it.
 */
public class GNFingerprintResult extends GNResult
{
	private String fingerprintData;

	GNFingerprintResult(GNConfig config)
	{
		super(config);
	}

	GNFingerprintResult(GNResult result)
	{
		super(result);
	}

	void setFingerprintData(String inFingerprintData)
	{
		fingerprintData = inFingerprintData;
	}

	/**
	 * @return the fingerprint XML, or null when fingerprinting failed
	 */
	public String getFingerprintData()
	{
		return fingerprintData;
	}
}
