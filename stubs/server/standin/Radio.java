// The host's part for Wi-Fi, played through Robolectric's WifiManager and ConnectivityManager as a
// phone's radio would: it sees the home network and, when asked, the camera's access point; it
// joins whichever network the app enables and sends the system's broadcast for it; it answers
// scans with the system's scan broadcast; and its DHCP gateway is 127.0.0.1, where the camera
// stand-in answers. Host's frames call tick() while a radio is installed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

public class Radio {

    static volatile Radio sCurrent;

    private final WifiManager mWifi;
    private Pair<Integer, Boolean> mJoined;
    private long mLastScanBroadcast;

    /** The phone is on the home network; the given access points are in range too. */
    public static Radio install(String homeSsid, String homeCapabilities, String... accessPoints) {
        Radio radio = new Radio();
        List<ScanResult> results = new ArrayList<ScanResult>();
        results.add(ShadowScanResult.newInstance(homeSsid, "02:00:00:00:00:01", homeCapabilities, -50, 2437));
        for (int i = 0; i < accessPoints.length; i++) {
            results.add(ShadowScanResult.newInstance(accessPoints[i], "02:00:00:00:01:0" + i, "[WPA2-PSK-CCMP][ESS]", -40, 2412));
        }
        shadowOf(radio.mWifi).setScanResults(results);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1 in the byte order DhcpInfo keeps
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.dns1 = 0x0100007F;
        shadowOf(radio.mWifi).setDhcpInfo(dhcp);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"" + homeSsid + "\"";
        radio.mWifi.addNetwork(home);
        radio.connect(homeSsid);
        sCurrent = radio;
        return radio;
    }

    /** The SSID the phone is connected to now, quoted as WifiInfo gives it. */
    public static String sCurrentSsid() {
        return sCurrent.connectedSsid();
    }

    public static void remove() {
        sCurrent = null;
    }

    private Radio() {
        mWifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        mJoined = shadowOf(mWifi).getLastEnabledNetwork();
        mWifi.setWifiEnabled(true);
    }

    /** The SSID the phone is connected to, quoted as WifiInfo gives it. */
    public String connectedSsid() {
        return mWifi.getConnectionInfo().getSSID();
    }

    private void connect(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(mWifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    void tick() {
        Pair<Integer, Boolean> enabled = shadowOf(mWifi).getLastEnabledNetwork();
        if (enabled != null && enabled != mJoined) {
            mJoined = enabled;
            WifiConfiguration config = shadowOf(mWifi).getWifiConfiguration(enabled.first);
            if (config != null) {
                connect(config.SSID.replace("\"", ""));
            }
        }
        long now = System.currentTimeMillis();
        if (now - mLastScanBroadcast > 1000) {
            mLastScanBroadcast = now;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }
}
