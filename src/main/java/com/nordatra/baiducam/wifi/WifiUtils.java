/*
 * Builds a WifiConfiguration for joining a network by name, for any of the three security kinds
 * defined here.
 */
package com.nordatra.baiducam.wifi;

import android.net.wifi.WifiConfiguration;

public class WifiUtils {

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;

	/**
	 * A configuration for joining the network ssid: security is one of SECURITY_*, 2 being
	 * WPA/WPA2-PSK; wepKeyIndex picks the WEP key.
	 */
	public static WifiConfiguration createWifiConfiguration(String ssid, String password,
			int security, int wepKeyIndex) {
		WifiConfiguration config = new WifiConfiguration();
		// The SSID and keys are wrapped in double quotes, the form WifiConfiguration uses for
		// plain-text values.
		config.SSID = "\"" + ssid + "\"";
		switch (security) {
		case SECURITY_PSK:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
			break;
		case SECURITY_WEP:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// wepKeys has 4 slots, so wepKeyIndex must be 0 to 3; any other value throws
			// ArrayIndexOutOfBoundsException.
			config.wepKeys[wepKeyIndex] = "\"" + password + "\"";
			config.wepTxKeyIndex = wepKeyIndex;
			break;
		// Any value other than PSK or WEP gives an open network, and the password is not used.
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		return config;
	}
}
