/*
 * Stores three int arrays and one float array exactly as passed in, without copying them or
 * checking that their lengths agree.
 */
package com.ixdavan.mmid.MobileSDK;

class GNLocalLookUp_MatchResultJNI {
	int[] indexArr;
	int[] matchLocArr;
	int[] matchDurationArr;
	float[] berArr;

	public GNLocalLookUp_MatchResultJNI(int[] mIndexArr, int[] mMatchLocArr,
			int[] mMatchDuration, float[] mBerArr) {
		indexArr = mIndexArr;
		matchLocArr = mMatchLocArr;
		matchDurationArr = mMatchDuration;
		berArr = mBerArr;
	}
}
