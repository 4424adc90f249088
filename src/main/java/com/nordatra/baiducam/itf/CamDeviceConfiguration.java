/*
 * Carries a camera device's settings as a tree of Parcelable value objects so the whole set can be
 * passed between Android components. The top object owns a media-server part and a network part,
 * and the network part owns a wireless part and an IP-address part. The no-argument constructors
 * create all four nested parts. Each writeToParcel writes its fields in a fixed order, and the
 * matching private Parcel constructor reads them back in that same order, with nested parts going
 * through writeParcelable and readParcelable.
 */
package com.nordatra.baiducam.itf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public final class CamDeviceConfiguration implements Parcelable {
	public static final String KEY_ACCESS_TOKEN = "accessToken";
	public static final String KEY_STREAM_NAME = "streamName";

	public static final Parcelable.Creator<CamDeviceConfiguration> CREATOR = new Parcelable.Creator<CamDeviceConfiguration>() {
		public CamDeviceConfiguration[] newArray(int size) {
			return new CamDeviceConfiguration[size];
		}

		public CamDeviceConfiguration createFromParcel(Parcel source) {
			return new CamDeviceConfiguration(source);
		}
	};

	public static final class BaiduMediaServerConfiguration implements
			Parcelable {
		public String accessToken;
		public String refreshToken;
		public String streamName;
		public String userName;
		public String deviceId;

		public BaiduMediaServerConfiguration() {
		}

		/**
		 * Reads in exactly the order writeToParcel writes; swapping two lines on either side would
		 * shift every later string into the wrong field.
		 */
		private BaiduMediaServerConfiguration(Parcel src) {
			accessToken = src.readString();
			refreshToken = src.readString();
			streamName = src.readString();
			userName = src.readString();
			deviceId = src.readString();
		}

		public static final Parcelable.Creator<BaiduMediaServerConfiguration> CREATOR = new Parcelable.Creator<BaiduMediaServerConfiguration>() {
			public BaiduMediaServerConfiguration[] newArray(int size) {
				return new BaiduMediaServerConfiguration[size];
			}

			public BaiduMediaServerConfiguration createFromParcel(Parcel source) {
				return new BaiduMediaServerConfiguration(source);
			}
		};

		/**
		 * Returns 0 because no field is a file descriptor.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(accessToken);
			dest.writeString(refreshToken);
			dest.writeString(streamName);
			dest.writeString(userName);
			dest.writeString(deviceId);
		}
	}

	public static final class IPAddressConfiguration implements Parcelable {
		public String ipAddress;
		public String netmask;
		public String gateway;
		public String dns;

		public IPAddressConfiguration() {
		}

		private IPAddressConfiguration(Parcel src) {
			ipAddress = src.readString();
			netmask = src.readString();
			gateway = src.readString();
			dns = src.readString();
		}

		public static final Parcelable.Creator<IPAddressConfiguration> CREATOR = new Parcelable.Creator<IPAddressConfiguration>() {
			@Override
			public IPAddressConfiguration[] newArray(int size) {
				return new IPAddressConfiguration[size];
			}

			@Override
			public IPAddressConfiguration createFromParcel(Parcel source) {
				return new IPAddressConfiguration(source);
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(ipAddress);
			dest.writeString(netmask);
			dest.writeString(gateway);
			dest.writeString(dns);
		}
	}

	public static final class WirelessConfiguration implements Parcelable {
		public static final String SECURITY_MODE_WPAx = "WPAx";
		public static final String SECURITY_MODE_WEP = "WEP";
		public static final String SECURITY_MODE_802_1X = "802.1x";

		public boolean enable;
		/**
		 * New objects default to WPAx, one of the three SECURITY_MODE values, which matches the
		 * def attribute in the device XML built by DeviceItf.
		 */
		public String security = SECURITY_MODE_WPAx;
		public String ssid;
		public String password;

		public WirelessConfiguration() {
		}

		private WirelessConfiguration(Parcel src) {
			// The boolean travels as an int: writeToParcel writes 1 or 0, and any nonzero value
			// reads back as true.
			enable = src.readInt() != 0;
			security = src.readString();
			ssid = src.readString();
			password = src.readString();
		}

		public static final Parcelable.Creator<WirelessConfiguration> CREATOR = new Parcelable.Creator<WirelessConfiguration>() {
			@Override
			public WirelessConfiguration[] newArray(int size) {
				return new WirelessConfiguration[size];
			}

			@Override
			public WirelessConfiguration createFromParcel(Parcel source) {
				return new WirelessConfiguration(source);
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(enable ? 1 : 0);
			dest.writeString(security);
			dest.writeString(ssid);
			dest.writeString(password);
		}
	}

	public static final class NetworkConfiguration implements Parcelable {
		/**
		 * DHCP is on by default; DeviceItf turns this flag into the addressingType dynamic when
		 * true and static when false.
		 */
		public boolean dhcpEnable = true;
		public final WirelessConfiguration wireless;
		public final IPAddressConfiguration ipAddressConfiguration;

		public NetworkConfiguration() {
			wireless = new WirelessConfiguration();
			ipAddressConfiguration = new IPAddressConfiguration();
		}

		private NetworkConfiguration(Parcel src) {
			dhcpEnable = src.readInt() != 0;
			// writeParcelable records each part's class name, so reading needs a class loader that
			// can find the nested classes; this class's own loader is used. The read order of dhcp
			// flag, wireless part, then IP-address part must stay equal to the write order.
			wireless = src.readParcelable(CamDeviceConfiguration.class.getClassLoader());
			ipAddressConfiguration = src.readParcelable(CamDeviceConfiguration.class.getClassLoader());
		}

		public static final Parcelable.Creator<NetworkConfiguration> CREATOR = new Parcelable.Creator<NetworkConfiguration>() {
			@Override
			public NetworkConfiguration[] newArray(int size) {
				return new NetworkConfiguration[size];
			}

			@Override
			public NetworkConfiguration createFromParcel(Parcel source) {
				return new NetworkConfiguration(source);
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(dhcpEnable ? 1 : 0);
			dest.writeParcelable(wireless, flags);
			dest.writeParcelable(ipAddressConfiguration, flags);
		}
	}

	/**
	 * Both parts are final and set in every constructor, so callers edit their fields in place
	 * rather than replacing them.
	 */
	public final BaiduMediaServerConfiguration baiduMediaServer;
	public final NetworkConfiguration network;

	public CamDeviceConfiguration() {
		baiduMediaServer = new BaiduMediaServerConfiguration();
		network = new NetworkConfiguration();
	}

	/**
	 * Starts from empty parts, then copies only the access and refresh tokens from BaiduItf's
	 * current token, and only when BaiduItf.instance returns non-null. Stream name, user name and
	 * device id stay null.
	 */
	public CamDeviceConfiguration(Context c) {
		this();

		BaiduItf baiduItf = BaiduItf.instance(c);
		if (baiduItf != null) {
			Token token = baiduItf.getToken();
			baiduMediaServer.accessToken = token.accessToken;
			baiduMediaServer.refreshToken = token.refreshToken;
		}
	}

	private CamDeviceConfiguration(Parcel src) {
		baiduMediaServer = src.readParcelable(CamDeviceConfiguration.class.getClassLoader());
		network = src.readParcelable(CamDeviceConfiguration.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here fixes the read order in the Parcel constructor: media server first, then
		// network.
		dest.writeParcelable(baiduMediaServer, flags);
		dest.writeParcelable(network, flags);
	}
}
