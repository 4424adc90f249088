/*
 * Builds HTTP POST requests that push settings to a camera at a fixed host: either media-server
 * credentials or network settings, each sent as an XML body. Private helpers assemble the XML by
 * plain string concatenation, and the public gen methods wrap that body in an HTTPShortRequest
 * carrying a TYPE_ tag and a URL made from the host. The network body can come from a key/value
 * map keyed by the KEY_ constants or from a CamDeviceConfiguration.NetworkConfiguration, and both
 * produce the same element layout. The methods here only build requests; sending them is left to
 * the caller.
 */
package com.nordatra.baiducam.itf;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class DeviceItf {
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_DEVICE_ID = "deviceID";
	public static final String KEY_ACCESS_TOKEN = "accessToken";

	/**
	 * Type tag set on every request from genSetBaiduMediaRequest, so its result can be told apart
	 * from the network-setup requests tagged TYPE_SET_NETWORK.
	 */
	public static final int TYPE_SET_BAIDU_MEDIA = 1;

	/**
	 * The %s is filled with the host passed to the constructor, so each request targets that
	 * device's media-server setup script.
	 */
	private static final String URL_BAIDU_MEDIA_BODY = "http://%s/Baidu/BaiduMediaServer/setup.php";

	public static final int TYPE_SET_NETWORK = 2;

	/**
	 * Keys read from the map given to genSetNetWorkRequest(Map); a key that is absent leaves its
	 * XML element empty.
	 */
	public static final String KEY_WIFI_ENABLE = "wifi_enable";
	public static final String KEY_WIFI_SECURITY_MODE = "wifi_security_mode";
	public static final String KEY_WIFI_SSID = "wifi_ssid";
	public static final String KEY_WIFI_PASSWORD = "wifi_password";

	public static final String KEY_IP_VERSION = "ip_version";
	public static final String KEY_IP_ADDRESSING_TYPE = "ip_addressing_type";
	public static final String KEY_IP_V4_ADDRESS = "ip_v4_address";
	public static final String KEY_IP_NETMASK = "ip_netmask";
	public static final String KEY_IP_V6_ADDRESS = "ip_v6_address";
	public static final String KEY_IP_BITMASK = "ip_bitmask";

	public static final String KEY_IP_V4_GATEWAY = "ip_v4_gateway";
	public static final String KEY_IP_V6_GATEWAY = "ip_v6_gateway";

	public static final String KEY_IP_V4_DNS1 = "ip_v4_dns1";
	public static final String KEY_IP_V6_DNS1 = "ip_v6_dns1";

	public static final String KEY_IP_V4_DNS2 = "ip_v4_dns2";
	public static final String KEY_IP_V6_DNS2 = "ip_v6_dns2";

	/**
	 * Accepted values for the map entries; they match the opt lists written into the XML.
	 */
	public static final String WIFI_SECURITY_MODE_WPAx = "WPAx";
	public static final String WIFI_SECURITY_MODE_WEP = "WEP";
	public static final String WIFI_SECURITY_MODE_802_1X = "802.1x";

	public static final String IP_VERSION_4 = "v4";
	public static final String IP_VERSION_6 = "v6";
	public static final String IP_VERSION_DUAL = "dual";

	public static final String IP_ADDRESSING_STATIC = "static";
	public static final String IP_ADDRESSING_DYNAMIC = "dynamic";

	private static final String URL_SET_NETWORK_BODY = "http://%s/Baidu/Ethenet/setup.php";

	private Context mContext;
	/**
	 * Host part of every URL built here, inserted verbatim in place of %s.
	 */
	private String mServerIP;

	public DeviceItf(Context appContext, String serverIP) {
		mContext = appContext;
		mServerIP = serverIP;
	}

	/**
	 * Returns the default both when the key is absent and when it maps to null; for example, an
	 * empty map with key ip_bitmask and default 24 gives 24.
	 */
	private static String mapValue(Map<String, String> source, String key,
			String defaultValue) {
		final String v = source.get(key);
		return v != null ? v : defaultValue;
	}

	/**
	 * Takes the user name from the shared BaiduUser and both tokens from BaiduItf's current token.
	 * When BaiduItf.instance returns null it returns the empty string, and genSetBaiduMediaRequest
	 * then posts an empty body.
	 */
	private static String formatBaiduMediaServer(Context c, String deviceID) {
		final BaiduUser user = BaiduUser.instance(c);
		final BaiduItf itf = BaiduItf.instance(c);
		if (itf == null) {
			return "";
		}

		final Token token = itf.getToken();

		return "<BaiduMediaServer version=\"0.1\" >"
				+ "<userName type=\"xs:string\" >" + user.userName
				+ "</userName>" + "<deviceID type=\"xs:string\" >" + deviceID
				+ "</deviceID>" + "<accessToken type=\"xs:string\" >"
				+ token.getValue(Token.ACCESS_TOKEN) + "</accessToken>"
				+ "<refreshToken type=\"xs:string\" >"
				+ token.getValue(Token.REFRESH_TOKEN) + "</refreshToken>"
				+ "</BaiduMediaServer>";
	}

	/**
	 * Every value comes from the map, and missing keys give empty elements, except bitMask, which
	 * falls back to 24. Only the SSID and password go through TextUtils.htmlEncode, so a character
	 * such as & or < in them is written as an entity; an SSID a&b is sent as a&amp;b.
	 */
	private static String formatEthernet(Map<String, String> params) {
		return "<Ethernet>" + "<Wireless version=\"0.1\" >"
				+ "<enabled type=\"xs:boolean\" def=\"false\">"
				+ mapValue(params, KEY_WIFI_ENABLE, "") + "</enabled>"
				+ "<securityMode type=\"xs:string\" opt=\"WPAx,WEP,802.1x\" def=\"WPAx\" >"
				+ mapValue(params, KEY_WIFI_SECURITY_MODE, "")
				+ "</securityMode>" + "<ssid type=\"xs:string\" >"
				+ TextUtils.htmlEncode(mapValue(params, KEY_WIFI_SSID, "")) + "</ssid>"
				+ "<password type=\"xs:string\" >"
				+ TextUtils.htmlEncode(mapValue(params, KEY_WIFI_PASSWORD, "")) + "</password>"
				+ "</Wireless>" + "<IPAddress>"
				+ "<ipVersion type=\"xs:string\" opt=\"v4,v6,dual\" def=\"v4\" >"
				+ mapValue(params, KEY_IP_VERSION, "") + "</ipVersion>"
				+ "<addressingType type=\"xs:string\" opt=\"static,dynamic,apipa\" def=\"dynamic\" >"
				+ mapValue(params, KEY_IP_ADDRESSING_TYPE, "")
				+ "</addressingType>" + "<ipAddress type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V4_ADDRESS, "") + "</ipAddress>"
				+ "<subnetMask type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_NETMASK, "") + "</subnetMask>"
				+ "<ipv6Address type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V6_ADDRESS, "") + "</ipv6Address>"
				+ "<bitMask type=\"xs:integer\" >"
				+ mapValue(params, KEY_IP_BITMASK, "24") + "</bitMask>"

				+ "<DefaultGateway>"
				+ "<ipAddress type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V4_GATEWAY, "") + "</ipAddress>"
				+ "<ipv6Address type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V6_GATEWAY, "") + "</ipv6Address>"
				+ "</DefaultGateway>"

				+ "<PrimaryDNS>" + "<ipAddress type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V4_DNS1, "") + "</ipAddress>"
				+ "<ipv6Address type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V6_DNS1, "") + "</ipv6Address>"
				+ "</PrimaryDNS>" +

				"<SecondaryDNS>" + "<ipAddress type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V4_DNS2, "") + "</ipAddress>"
				+ "<ipv6Address type=\"xs:string\" >"
				+ mapValue(params, KEY_IP_V6_DNS2, "") + "</ipv6Address>"
				+ "</SecondaryDNS>" +

				"</IPAddress>" +

				"</Ethernet>";
	}

	/**
	 * Produces the same element layout as the map version but from a configuration object, and
	 * fills fewer fields: ipVersion and all IPv6 elements stay empty and bitMask is always 24.
	 */
	private static String formatEthernet(
			CamDeviceConfiguration.NetworkConfiguration network) {
		// addressingType is derived from dhcpEnable, with true giving dynamic and false giving
		// static. enable prints as true or false, and the one dns value fills both PrimaryDNS and
		// SecondaryDNS. String.valueOf hands htmlEncode a non-null string even when ssid or
		// password is null.
		return
		"<Ethernet>"

				+ "<Wireless version=\"0.1\" >"
				+ "<enabled type=\"xs:boolean\" def=\"false\">"
				+ network.wireless.enable
				+ "</enabled>"
				+ "<securityMode type=\"xs:string\" opt=\"WPAx,WEP,802.1x\" def=\"WPAx\" >"
				+ network.wireless.security + "</securityMode>"
				+ "<ssid type=\"xs:string\" >"
				+ TextUtils.htmlEncode(String.valueOf(network.wireless.ssid))
				+ "</ssid>"
				+ "<password type=\"xs:string\" >"
				+ TextUtils.htmlEncode(String.valueOf(network.wireless.password))
				+ "</password>" + "</Wireless>"

				+ "<IPAddress>" +

				"<ipVersion type=\"xs:string\" opt=\"v4,v6,dual\" def=\"v4\" >"
				+ "</ipVersion>" +

				"<addressingType type=\"xs:string\" opt=\"static,dynamic,apipa\" def=\"dynamic\" >"
				+ (network.dhcpEnable ? IP_ADDRESSING_DYNAMIC
						: IP_ADDRESSING_STATIC) + "</addressingType>" +

				"<ipAddress type=\"xs:string\" >"
				+ network.ipAddressConfiguration.ipAddress + "</ipAddress>" +

				"<subnetMask type=\"xs:string\" >"
				+ network.ipAddressConfiguration.netmask + "</subnetMask>" +

				"<ipv6Address type=\"xs:string\" >" + "</ipv6Address>" +

				"<bitMask type=\"xs:integer\" >" + "24" + "</bitMask>" +

				"<DefaultGateway>" +

				"<ipAddress type=\"xs:string\" >"
				+ network.ipAddressConfiguration.gateway + "</ipAddress>"
				+

				"<ipv6Address type=\"xs:string\" >" + "</ipv6Address>"
				+ "</DefaultGateway>"
				+

				"<PrimaryDNS>" +

				"<ipAddress type=\"xs:string\" >"
				+ network.ipAddressConfiguration.dns + "</ipAddress>" +

				"<ipv6Address type=\"xs:string\" >" + "</ipv6Address>" +

				"</PrimaryDNS>" +

				"<SecondaryDNS>" +

				"<ipAddress type=\"xs:string\" >"
				+ network.ipAddressConfiguration.dns + "</ipAddress>" +

				"<ipv6Address type=\"xs:string\" >" + "</ipv6Address>" + "</SecondaryDNS>"

				+ "</IPAddress>"

				+ "</Ethernet>";
	}

	/**
	 * Builds a request posting the Baidu media server settings to the device.
	 */
	public ShortRequest genSetBaiduMediaRequest(String deviceID) {
		final String content = formatBaiduMediaServer(mContext, deviceID);
		HTTPShortRequest request = new HTTPShortRequest();
		request.setType(TYPE_SET_BAIDU_MEDIA);
		request.setURLString(String.format(URL_BAIDU_MEDIA_BODY, mServerIP));
		// getBytes uses the platform default charset, which on Android is UTF-8.
		request.setPostData(content.getBytes());
		return request;
	}

	/**
	 * Builds a request posting the network settings, given as key/value pairs, to the device.
	 */
	public ShortRequest genSetNetWorkRequest(Map<String, String> params) {
		// Both network overloads use the same URL and type tag; they differ only in how the XML is
		// built.
		final String content = formatEthernet(params);
		HTTPShortRequest request = new HTTPShortRequest();
		request.setType(TYPE_SET_NETWORK);
		request.setURLString(String.format(URL_SET_NETWORK_BODY, mServerIP));
		request.setPostData(content.getBytes());
		return request;
	}

	/**
	 * Builds a request posting the given network configuration to the device.
	 */
	public ShortRequest genSetNetWorkRequest(
			CamDeviceConfiguration.NetworkConfiguration configuration) {
		final String content = formatEthernet(configuration);
		HTTPShortRequest request = new HTTPShortRequest();
		request.setType(TYPE_SET_NETWORK);
		request.setURLString(String.format(URL_SET_NETWORK_BODY, mServerIP));
		request.setPostData(content.getBytes());
		return request;
	}
}
