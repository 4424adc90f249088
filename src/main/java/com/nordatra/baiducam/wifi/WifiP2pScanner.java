/*
 * Declares an empty scanner class in the same Wi-Fi package.
 */
package com.nordatra.baiducam.wifi;

public class WifiP2pScanner {}
