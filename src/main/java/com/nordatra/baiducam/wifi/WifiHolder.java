/*
 * Wraps the platform WifiManager as one shared object that keeps a refreshed list of nearby access
 * points and drives a connect attempt to one SSID. While resumed and while at least one
 * DataSetObserver is registered, it repeats a cycle. The cycle starts a scan, waits for the
 * scan-results broadcast or a 15-second timeout, copies the results, notifies observers, and
 * queues the next scan five seconds later. A connect request first looks for a saved network, adds
 * one from the cached scan results if needed, and may wait for one fresh scan; it then enables the
 * network and follows network-state broadcasts with a watchdog and bounded retries. All timed
 * steps go through one Handler, and flags shared by the handler, the broadcast receiver and the
 * public calls decide which late events still count; resume must come before connectWifi, and
 * pause undoes resume.
 */
package com.nordatra.baiducam.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.nordatra.baiducam.CIApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Observers registered here are told through notifyChanged each time a scan finishes or times out,
 * and their count switches the scan loop on and off.
 */
public class WifiHolder extends DataSetObservable {
    private static final boolean DEBUG = true;
    private static final String TAG = WifiHolder.class.getSimpleName();
    /**
     * Yields "com.nordatra.baiducam.wifi.WifiHolder#mWifiLock".
     */
    private static final String WIFI_LOCK_TAG = WifiHolder.class.getName() + "#mWifiLock";

    private static final long WIFI_SCAN_CONTINUOUSLY_INTERVAL = 5000;   // 每隔5秒扫描一次
    private static final long WIFI_SCAN_RESULT_WAIT_DURATION = 15000;   // 发起扫瞄之后，15秒未收到结果，判定为扫瞄失败
    private static final int WIFI_CONNECTING_STOPPED_DURATION = 6000;   // 检测WIFI停止连接的超时时间，暂定6s
    private static final int WIFI_CONNECT_MAX_TRY = 2;                  // 最大尝试连接WIFI次数
    private static final int WIFI_ATTEMPT_CONNECT_MAX_TRY = 2;          // 在连接上WIFI路由器之后最大尝试激活WIFI的次数，激活成功后才会开始监听WIFI连接情况
    private static final int WIFI_ATTEMPT_CONNECT_INTERVAL = 1000;      // 每间隔一秒尝试激活一次

    /**
     * Message codes handled by WifiHandler; pause and cancelConnect remove some of them by code.
     */
    private static final int MSG_SCAN_WIFI = 0x01;
    private static final int MSG_WIFI_SCAN_TIMEOUT = 0x02;
    private static final int MSG_ATTEMPT_CONNECT_WIFI = 0x03;           // 尝试连接WIFI
    private static final int MSG_CHECK_WIFI_CONNECTING_STOPPED = 0x04;  // 尝试检查WIFI连接是否停止

    /**
     * Created lazily by instance and never cleared, so every caller shares the same scan list,
     * flags and pending messages.
     */
    private static WifiHolder sWifiHolder;

    private Context mContext;
    private Handler mHandler;
    private WifiManager mWifiManager;
    /**
     * Acquired in resume and released in pause; a WifiLock is reference counted by default, so
     * those calls need to stay paired.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Replaced wholesale after each scan and emptied after a timed-out one; the constructor seeds
     * it from results the system already holds.
     */
    private List<ScanResult> mScanResults;
    private OnWifiConnectResultListener mOnWifiConnectResultListener;

    /**
     * True from startScan until the results broadcast or the timeout; it keeps a second scan from
     * starting while one is running.
     */
    private boolean mIsScanningWifi;
    private boolean mHasResumed;
    /**
     * True from connectWifi until success, failure, cancelConnect or pause; the listener is only
     * called while it is set, so each connect reports at most once.
     */
    private boolean mIsConnectingWifi;
    private boolean mHasAddWifiConfiguration;       // 用于标记是否添加过wifi configuration
    private boolean mHasScanForConnect;             // 用于标记是否进行过一次请求扫描，因为直接连接时，如果未找到wifi configuration，会进行请求扫描获取 ScanResult
    private boolean mIsWaitingScanResultForConnect; // 用于标记是否正在等待扫描结果
    /**
     * Gates the network-state broadcast handling; set only after enableNetwork succeeds, and
     * cleared on CONNECTED, on watchdog expiry, on cancel and on pause.
     */
    private boolean mIsInterestedInWifiStateChanging;
    private int mWifiConnectTryCount;               // 连接WIFI尝试次数
    private int mWifiAttemptConnectTryCount;        // 在成功连接上WIFI路由后尝试激活WIFI的次数
    private String mConnectingWifiSSID;
    private String mConnectionWifiPassword;
    /**
     * Used only to wait for one scan during a connect: registering it can start the scan loop, and
     * its first callback removes it and reruns the connect logic.
     */
    private DataSetObserver mWaitScanForConnectObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onScanResultForConnect();
        }
    };

    /**
     * Runs once, from instance. The Handler is bound to the calling thread's Looper, so instance
     * must first be called on a thread that has one, and every timed step then runs there.
     */
    private WifiHolder(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mWifiManager.createWifiLock(WIFI_LOCK_TAG);
        mHandler = new WifiHandler(this);
        mScanResults = new ArrayList<>();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            mScanResults.addAll(scanResults);
        }
    }

    /**
     * Only the first call's context matters, and the constructor receives the context from
     * CIApplication.instance rather than the one passed in; later calls return the same object.
     */
    public static WifiHolder instance(Context context) {
        if (sWifiHolder == null)
            sWifiHolder = new WifiHolder(CIApplication.instance(context));
        return sWifiHolder;
    }

    /**
     * Scanning starts here only if observers registered while paused; otherwise the first
     * registerObserver starts it. The flag is set before performScanWifi because that method
     * refuses to scan while paused.
     */
    public void resume() {
        mWifiLock.acquire();
        IntentFilter filterIntent = new IntentFilter();
        filterIntent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filterIntent.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(mWifiBroadcastReceiver, filterIntent);
        mHasResumed = true;
        if (getObserversCount() > 0) {
            performScanWifi();
        }
    }

    /**
     * Clearing mIsScanningWifi and the timeout lets the next resume start a scan at once. A queued
     * MSG_SCAN_WIFI is left in place, but WifiHandler drops it while paused. Observers stay
     * registered and the cached results stay readable. It must follow a resume, since it
     * unregisters the receiver and releases the lock that resume took.
     */
    public void pause() {
        mHasResumed = false;
        mIsScanningWifi = false;
        mHandler.removeMessages(MSG_WIFI_SCAN_TIMEOUT);
        // An active connect ends silently here, as in cancelConnect: the listener is not told.
        if (mIsConnectingWifi) {
            if (mIsWaitingScanResultForConnect) {
                mIsWaitingScanResultForConnect = false;
                unregisterObserver(mWaitScanForConnectObserver);
            }
            mHandler.removeMessages(MSG_ATTEMPT_CONNECT_WIFI);
            mHandler.removeMessages(MSG_CHECK_WIFI_CONNECTING_STOPPED);
            mIsInterestedInWifiStateChanging = false;
            mIsConnectingWifi = false;
        }
        mContext.unregisterReceiver(mWifiBroadcastReceiver);
        mWifiLock.release();
    }

    public void setOnWifiConnectResultListener(OnWifiConnectResultListener listener) {
        this.mOnWifiConnectResultListener = listener;
    }

    public boolean hasResumed() {
        return mHasResumed;
    }

    /**
     * Returns a new list on each call, so callers may change it freely; it is empty after a scan
     * that timed out.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> scanResults = new ArrayList<>();
        scanResults.addAll(mScanResults);
        return scanResults;
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        // The count is read before adding, so only the change from zero observers to one starts
        // the loop. If super rejects a null or already registered observer, it throws before any
        // scan starts.
        int count = getObserversCount();
        super.registerObserver(observer);
        if (count == 0) {
            performScanWifi();
        }
    }

    /**
     * Throws IllegalStateException unless resumed and idle. Every retry counter and connect flag
     * is reset, so each call gets full retry budgets. The result comes through the listener,
     * possibly from inside this call when the device is already on that SSID.
     */
    public void connectWifi(String ssid, String password) {
        if (mIsConnectingWifi) throw new IllegalStateException();
        if (!mHasResumed) throw new IllegalStateException();
        mIsConnectingWifi = true;
        mConnectingWifiSSID = ssid;
        mConnectionWifiPassword = password;
        mWifiAttemptConnectTryCount = 0;
        mWifiConnectTryCount = 0;
        mHasAddWifiConfiguration = false;
        mHasScanForConnect = false;
        mIsWaitingScanResultForConnect = false;
        if (DEBUG) Log.d(TAG, "Begin connect Wi-Fi ..., ssid : " + mConnectingWifiSSID);
        performConnectWifi();
    }

    /**
     * Runs several times per connect: from connectWifi, again right after adding a configuration,
     * and again after the awaited scan. Example: with no saved network and the SSID absent from
     * the cache, the first pass registers the wait observer. If the next scan lists the SSID, the
     * second pass adds a configuration, and the third finds it and queues
     * MSG_ATTEMPT_CONNECT_WIFI. If the scan still lacks it, the second pass fails because
     * mHasScanForConnect is already set.
     */
    private void performConnectWifi() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // SSIDs are compared after trimSSID strips surrounding quotes, and String.equals makes the
        // match case sensitive.
        if (wifiInfo != null && mConnectingWifiSSID.equals(trimSSID(wifiInfo.getSSID()))) {
            // 已经连接上WIFI
            if (DEBUG) Log.d(TAG, "The current connected Wi-Fi is the one requested to connect, success");
            onWifiConnected();
        } else {
            WifiConfiguration configuration = findWifiConfigurationWithSSID(mConnectingWifiSSID);
            if (configuration == null) {
                if (DEBUG) Log.d(TAG, "No configured Wi-Fi found with this ssid");
                // The configuration is added at most once per connect; when the recursive pass
                // after addNetwork still finds no saved network, the connect fails.
                if (!mHasAddWifiConfiguration) {
                    // 没有添加过配置
                    ScanResult scanResult = findWifiScanResultWithSSID(mConnectingWifiSSID);
                    if (scanResult != null) {
                        // 在扫描结果中找到，添加WIFI配置
                        if (DEBUG) Log.d(TAG, "Found in the scan result");
                        addWifiConfiguration(scanResult);
                        performConnectWifi();
                    } else {
                        // 没有找到匹配的扫描结果，先请求扫瞄，在得到扫描结果后继续执行该逻辑
                        if (!mHasScanForConnect) {
                            if (DEBUG) Log.d(TAG, "Not found in the old scan result, scan now ...");
                            mHasScanForConnect = true;
                            mIsWaitingScanResultForConnect = true;
                            // The connect waits for a scan rather than starting one directly. With
                            // no other observer, this registration starts the loop; otherwise the
                            // callback comes with the loop's next result. A timed-out scan also
                            // notifies with an empty list, so the following pass fails.
                            registerObserver(mWaitScanForConnectObserver);
                        } else {
                            if (DEBUG) Log.d(TAG, "The Wi-Fi was not found, failed");
                            onConnectWifiFailed();  // 无法找到该WIFI设备，失败
                        }
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "Failed to add Configuration ");
                    onConnectWifiFailed();  // 没有匹配配置，失败
                }
            } else {
                // Sent through the Handler, so the step is dropped if the holder is paused or the
                // connect is cancelled before it runs.
                mHandler.sendEmptyMessage(MSG_ATTEMPT_CONNECT_WIFI);
            }
        }
    }

    /**
     * Looks up the saved network again on each attempt, and enableNetwork with true asks the
     * system to join it and disable the others. Worked retry: a first false return makes the count
     * 1, below the limit of 2, so it retries after one second; a second false makes it 2 and
     * fails. On success it starts a 6-second watchdog that network-state broadcasts reset or
     * cancel.
     */
    private void attemptConnectWifi() {
        // A queued attempt is skipped once the connect has ended.
        if (mIsConnectingWifi) {
            WifiConfiguration configuration = findWifiConfigurationWithSSID(mConnectingWifiSSID);
            if (configuration == null) {
                if (DEBUG) Log.d(TAG, "attemptConnectWiFi, could not found wifi configuration, failed");
                onConnectWifiFailed();  // 未在配置中找到名为该SSID的WIFI
            } else {
                if (DEBUG) Log.d(TAG, "enableNetwork now ...");
                if (!mWifiManager.enableNetwork(configuration.networkId, true)) {
                    mWifiAttemptConnectTryCount++;
                    if (mWifiAttemptConnectTryCount < WIFI_ATTEMPT_CONNECT_MAX_TRY) {
                        if (DEBUG) Log.d(TAG, "enableNetwork failed, retry later ...");
                        mHandler.sendEmptyMessageDelayed(MSG_ATTEMPT_CONNECT_WIFI, WIFI_ATTEMPT_CONNECT_INTERVAL);
                    } else {
                        if (DEBUG) Log.d(TAG, "enableNetwork expired, failed");
                        onConnectWifiFailed();      // 尝试激活失败
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "Now monitor the Wi-Fi state changing ...");
                    mWifiAttemptConnectTryCount = 0;
                    mIsInterestedInWifiStateChanging = true;
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_WIFI_CONNECTING_STOPPED,
                            WIFI_CONNECTING_STOPPED_DURATION);
                }
            }
        }
    }

    /**
     * Builds a client configuration (isAP false) from the requested SSID and password and the scan
     * result's capabilities. The flag is set before addNetwork, so a rejected add still counts.
     * The id that addNetwork returns is not kept; the next pass finds the network by SSID.
     */
    private void addWifiConfiguration(ScanResult scanResult) {
        if (DEBUG) Log.d(TAG, "Add WifiConfiguration");
        mHasAddWifiConfiguration = true;
        WifiConfiguration configuration = createWifiConfiguration(
                mConnectingWifiSSID, mConnectionWifiPassword, scanResult.capabilities, false);
        mWifiManager.addNetwork(configuration);
    }

    /**
     * Called from notifyChanged in onWifiScanResult on success and timeout alike. Removing the
     * observer first stops later scans from rerunning the connect logic, and clearing the flag
     * keeps cancelConnect and pause from removing it again.
     */
    private void onScanResultForConnect() {
        unregisterObserver(mWaitScanForConnectObserver);
        mIsWaitingScanResultForConnect = false;
        if (DEBUG) Log.d(TAG, "Scan for connect finished, try again");
        performConnectWifi();
    }

    /**
     * Throws if no connect is in progress. Its queued steps are dropped, and the listener is not
     * called.
     */
    public void cancelConnect() {
        if (!mIsConnectingWifi) throw new IllegalStateException();
        if (mIsWaitingScanResultForConnect) {
            unregisterObserver(mWaitScanForConnectObserver);
            mIsWaitingScanResultForConnect = false;
        }
        // Removing both message kinds stops retries and the watchdog. A success report already
        // posted as a Runnable still runs but does nothing once mIsConnectingWifi is false.
        mHandler.removeMessages(MSG_ATTEMPT_CONNECT_WIFI);
        mHandler.removeMessages(MSG_CHECK_WIFI_CONNECTING_STOPPED);
        mIsInterestedInWifiStateChanging = false;
        mIsConnectingWifi = false;
    }

    /**
     * Runs when 6 seconds pass with no CONNECTED broadcast after enableNetwork or after the last
     * DISCONNECTED. It shares mWifiConnectTryCount with the wrong-network case in the receiver.
     * With the limit of 2, the first of either event retries with a fresh enable budget, and the
     * second fails the connect.
     */
    private void checkWifiConnectStopped() {
        mIsInterestedInWifiStateChanging = false;
        if (DEBUG) Log.d(TAG, "Connecting Wi-Fi failed, timeout");
        mWifiConnectTryCount++;
        if (mWifiConnectTryCount < WIFI_CONNECT_MAX_TRY) {
            if (DEBUG) Log.d(TAG, "Try connect again ... , try count : " + mWifiConnectTryCount);
            mWifiAttemptConnectTryCount = 0;
            mHandler.sendEmptyMessage(MSG_ATTEMPT_CONNECT_WIFI);
        } else {
            if (DEBUG) Log.d(TAG, "Wifi connect expired, failed");
            onConnectWifiFailed();      // 连接超时，失败
        }
    }

    /**
     * Both result methods clear mIsConnectingWifi before calling the listener, so a second report
     * for the same connect is ignored and the callback may start a new connectWifi.
     */
    private void onWifiConnected() {
        if (mIsConnectingWifi) {
            mIsConnectingWifi = false;
            if (mOnWifiConnectResultListener != null)
                mOnWifiConnectResultListener.onWifiConnectResult(true);
        }
    }

    private void onConnectWifiFailed() {
        if (mIsConnectingWifi) {
            mIsConnectingWifi = false;
            if (mOnWifiConnectResultListener != null)
                mOnWifiConnectResultListener.onWifiConnectResult(false);
        }
    }

    /**
     * Reads the protected observer list inherited from Observable; it includes the internal wait
     * observer, so a connect that is waiting for a scan also keeps the loop running.
     */
    private int getObserversCount() {
        return mObservers.size();
    }

    /**
     * Only one scan runs at a time, and none while paused. The 15-second timeout is queued with
     * startScan and removed when results arrive; if no results broadcast follows, the timeout ends
     * the scan.
     */
    private void performScanWifi() {
        if (!mIsScanningWifi && mHasResumed) {
            mIsScanningWifi = true;
            mWifiManager.startScan();
            mHandler.sendEmptyMessageDelayed(MSG_WIFI_SCAN_TIMEOUT, WIFI_SCAN_RESULT_WAIT_DURATION);
        }
    }

    /**
     * The results broadcast passes true and the timeout passes false. A result that arrives with
     * no scan marked running, such as a broadcast from someone else's scan, is ignored. On failure
     * the cache is emptied, and observers are still notified. The next scan is queued only while
     * someone observes, and this is how the loop stops after the last observer leaves.
     */
    private void onWifiScanResult(boolean success) {
        if (mIsScanningWifi) {
            mIsScanningWifi = false;
            if (mHasResumed) {
                mScanResults.clear();
                if (success) {
                    List<ScanResult> scanResults = mWifiManager.getScanResults();
                    mScanResults.addAll(scanResults);
                }
                notifyChanged();
                if (getObserversCount() > 0)
                    mHandler.sendEmptyMessageDelayed(MSG_SCAN_WIFI, WIFI_SCAN_CONTINUOUSLY_INTERVAL);
            }
        }
    }

    /**
     * Returns the first saved network whose trimmed SSID matches exactly, or null.
     */
    @Nullable
    private WifiConfiguration findWifiConfigurationWithSSID(String ssid) {
        List<WifiConfiguration> configurations = mWifiManager.getConfiguredNetworks();
        WifiConfiguration configuration = null;
        // Wi-Fi that is off gives no list.
        if (configurations == null) {
            return null;
        }
        for (WifiConfiguration config : configurations) {
            if (ssid.equals(trimSSID(config.SSID))) {
                configuration = config;
                break;
            }
        }
        return configuration;
    }

    /**
     * Searches only the cached list from the last finished scan and returns the first match, or
     * null.
     */
    @Nullable
    private ScanResult findWifiScanResultWithSSID(String ssid) {
        ScanResult scanResult = null;
        for (ScanResult result : mScanResults) {
            if (ssid.equals(trimSSID(result.SSID))) {
                scanResult = result;
                break;
            }
        }
        return scanResult;
    }

    /**
     * Removes at most one double quote from each end, each independently. Examples: a quoted "Cam"
     * becomes Cam, an unquoted Cam is unchanged, and a lone quote becomes an empty string. A null
     * input stays null, so the callers' equals on the requested SSID then returns false.
     */
    static String trimSSID(String ssid) {
        String result = null;
        if (ssid == null) {
            return result;
        }
        result = ssid;
        if (result.startsWith("\"")) {
            result = result.substring(1);
        }
        if (result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Picks key settings by substring tests on security, normally a ScanResult capabilities
     * string. WPA is tested before WEP, so any string containing WPA gets a pre-shared key, and
     * one containing only WEP gets a WEP key in slot 0. Anything else becomes an open network with
     * KeyMgmt.NONE. Example: "[WPA2-PSK-CCMP][ESS]" contains WPA, so preSharedKey is set and
     * WPA_PSK is allowed. isAP selects a second set of settings.
     */
    public static WifiConfiguration createWifiConfiguration(
            String ssid, String password, String security, boolean isAP) {
        WifiConfiguration configuration = new WifiConfiguration();
        // Cleared so that only the options set below are allowed.
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        // The SSID is quoted, so it is read as text rather than hex
        configuration.SSID = "\"" + ssid + "\"";
        if (!isAP) {
            if (security.contains("WPA")) {
                // Quoting the password makes the platform read it as a text passphrase rather than
                // a hex key.
                configuration.preSharedKey = "\"" + password + "\"";
                configuration.hiddenSSID = true;
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            }
            else if (security.contains("WEP")) {
                configuration.hiddenSSID = true;
                configuration.wepKeys[0] = "\"" + password + "\"";
                configuration.hiddenSSID = true;
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.wepTxKeyIndex = 0;
            }
            else {
                configuration.wepKeys[0] = "";
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.wepTxKeyIndex = 0;
            }
        }
        else {
            // Base settings for every AP configuration; the branches below add to them.
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;
            if (security.contains("WPA")) {
                configuration.preSharedKey = "\"" + password + "\"";
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }
            else if (security.contains("WEP")) {
                configuration.hiddenSSID = true;
                configuration.wepKeys[0] = "\"" + password + "\"";
            }
            else {
                configuration.wepKeys[0] = "";
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.wepTxKeyIndex = 0;
            }
        }
        return configuration;
    }

    /**
     * Registered only between resume and pause, and without a handler, so it runs on the main
     * thread.
     */
    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // These broadcasts arrive for any network change, so they are acted on only while
                // an enableNetwork call is being followed.
                if (mIsInterestedInWifiStateChanging) {
                    // Every broadcast that is followed cancels the watchdog; only DISCONNECTED
                    // restarts it, and other states just leave it cancelled.
                    mHandler.removeMessages(MSG_CHECK_WIFI_CONNECTING_STOPPED);
                    NetworkInfo networkInfo =
                            intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    NetworkInfo.State state = networkInfo.getState();
                    if (DEBUG) Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION, state : " + state
                            + ", details : " + networkInfo.getDetailedState());
                    switch (state) {
                        case DISCONNECTED: {
                            // 持续DISCONNECT一段时间后会停止tryConnection
                            mHandler.sendEmptyMessageDelayed(MSG_CHECK_WIFI_CONNECTING_STOPPED,
                                    WIFI_CONNECTING_STOPPED_DURATION);
                            break;
                        }
                        // Following stops even on a wrong network, because a retry goes through
                        // attemptConnectWifi, which turns it back on after a successful
                        // enableNetwork.
                        case CONNECTED: {
                            mIsInterestedInWifiStateChanging = false;
                            WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
                            if (connectionInfo == null || !mConnectingWifiSSID.equals(
                                    trimSSID(connectionInfo.getSSID()))) {
                                if (DEBUG) Log.d(TAG, "Wifi connecting was failed since connected to a wrong Wi-Fi");
                                mWifiConnectTryCount++;
                                if (mWifiConnectTryCount < WIFI_CONNECT_MAX_TRY) {
                                    if (DEBUG) Log.d(TAG, "Connect wifi failed, count " + mWifiConnectTryCount);
                                    mWifiAttemptConnectTryCount = 0;
                                    mHandler.sendEmptyMessage(MSG_ATTEMPT_CONNECT_WIFI);
                                } else {
                                    if (DEBUG) Log.d(TAG, "connect wifi expired, failed");
                                    onConnectWifiFailed();
                                }
                            } else {
                                // 已经连接上Wi-Fi
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onWifiConnected();
                                    }
                                }, WIFI_ATTEMPT_CONNECT_INTERVAL);
                            }
                            break;
                        }
                    }
                }
            }
            else if (action.endsWith(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Removing the timeout first keeps an old MSG_WIFI_SCAN_TIMEOUT from ending a
                // later scan early.
                mHandler.removeMessages(MSG_WIFI_SCAN_TIMEOUT);
                onWifiScanResult(true);
            }
        }
    };

    /**
     * Gets true once the device is on the requested SSID and false when the connect gives up;
     * cancelConnect and pause send neither.
     */
    public interface OnWifiConnectResultListener {
        void onWifiConnectResult(boolean success);
    }

    /**
     * Holds the holder weakly and drops every message while it is paused, so a scan message that
     * outlives pause does nothing.
     */
    private static class WifiHandler extends Handler {
        private WeakReference<WifiHolder> mWifiHolderRef;

        WifiHandler(WifiHolder holder) {
            super();
            mWifiHolderRef = new WeakReference<>(holder);
        }

        @Override
        public void handleMessage(Message msg) {
            final WifiHolder holder = mWifiHolderRef.get();
            if (holder != null && holder.hasResumed()) {
                switch (msg.what) {
                    case MSG_SCAN_WIFI: {
                        if (holder.getObserversCount() > 0) {
                            holder.performScanWifi();
                        }
                        break;
                    }
                    case MSG_WIFI_SCAN_TIMEOUT: {
                        holder.onWifiScanResult(false);
                        break;
                    }
                    case MSG_CHECK_WIFI_CONNECTING_STOPPED: {
                        holder.checkWifiConnectStopped();
                        break;
                    }
                    case MSG_ATTEMPT_CONNECT_WIFI: {
                        holder.attemptConnectWifi();
                        break;
                    }
                }
            }
        }
    }

}
