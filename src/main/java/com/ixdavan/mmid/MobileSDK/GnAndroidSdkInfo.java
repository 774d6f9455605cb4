/*
 * Identifies the Android device and SDK: getUID MD5-hashes the device serial number, and the other
 * getters return the OS release, a fixed SDK label and the manufacturer. The getters share no
 * state, so they can be called in any order.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.Build;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implement simple SDK info helper methods for Android.
 */
class GnAndroidSdkInfo implements GnSdkInfo {
    public String getUID() {
        String uid = null;
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection, and
            // any failure leaves uid null without error.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            uid = (String) get.invoke(systemProperties, "ro.serialno");
        } catch (Exception ex) {
            // ignore
        }

        
        // If the serial cannot be read, the literal text "null" is used, so every such device
        // hashes to the same identifier.
        if (uid == null) {
            uid = "null";
        }
        
        uid = md5(uid + "nobody can guess me..!!");
        return uid;
    }

    private String md5(String in) {
    	MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int j = 0; j < len; j++) {
                // Each byte becomes two lowercase hex digits, high nibble first, so 0xAB gives
                // "ab" and the 16-byte digest gives 32 characters.
                sb.append(Character.forDigit((hash[j] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(hash[j] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        // Reached only when MD5 is unavailable, and getUID then returns null.
        return null;
    }

    public String getOS() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getSDK() {
        StringBuilder sb = new StringBuilder();
        sb.append("Android SDK ").append("3.3.2.3");
        return sb.toString();
    }

    public String getMFG() {
        return android.os.Build.MANUFACTURER;
    }

}
