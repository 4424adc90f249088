/*
 * Keeps one shared holder that runs a repeating Wi-Fi P2P peer discovery while it is resumed and
 * at least one observer is registered, caches the latest peer list and notifies observers when
 * that list is replaced. initialize() creates the channel and probes the system with
 * discoverPeers, turning the outcome into a RESULT_ code. The loop runs as follows:
 * registerObserver() or resume() posts MSG_DISCOVERY, the handler calls performDiscovery() only
 * while resumed, and onPeersAvailable() stores the peers and posts the next message five seconds
 * later. pause() drops queued messages and stops discovery. The loop passes mChannel, which only
 * initialize() assigns.
 */
package com.nordatra.baiducam.wifi;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordatra.baiducam.CIApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wifi P2P holder.
 */
@TargetApi(14)
public class WifiP2pHolder extends DataSetObservable implements WifiP2pManager.ActionListener,
        WifiP2pManager.PeerListListener {

    private static final int MSG_DISCOVERY = 1;
    /**
     * Delay in milliseconds between a peer list arriving and the next discovery round.
     */
    private static final int DISCOVERY_INTERVAL = 5 * 1000;

    private static final int PENDING_ACTION_NO = 0; // 没有动作是挂起的
    private static final int PENDING_ACTION_DISCOVERY_PEERS = 2; // 查找Peers是挂起的

    /**
     * Used when discoverPeers fails in initialize() for a reason other than 1 or 2.
     */
    public static final int RESULT_ERROR = -0x100;

    public static final int RESULT_OK = 0; // 成功
    public static final int RESULT_UNSPECIFIED = -1; // 未指定
    public static final int RESULT_UNSUPPORTED = -0x10; // 操作不支持
    public static final int RESULT_BUSY = -0x11; // 系统忙

    /**
     * Created by the first instance() call and reused for every later call.
     */
    private static WifiP2pHolder sWifiP2pHolder;

    private WifiP2pManager mManager;
    private Context mContext;
    private WifiP2pManager.Channel mChannel;

    private Callbacks mCallbacks; // 初始化结果的回调函数
    private int mInitializeResult = RESULT_UNSPECIFIED; // 初始化状态
    private int mPendingAction = PENDING_ACTION_NO; // 挂起的动作

    /**
     * Holds the last peer list, replaced as a whole in onPeersAvailable.
     */
    private List<WifiP2pDevice> mDiscoveryDevice = new ArrayList<WifiP2pDevice>();
    /**
     * Handler() without a looper binds to the looper of the thread that creates the holder.
     */
    private WifiP2pHandler mHandler = new WifiP2pHandler(this);

    private boolean mHasResumed; // 标识WiFi P2P是否已经处于激活中

    private WifiP2pHolder(Context context) {
        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        mContext = CIApplication.instance(context);

    }

    /**
     * 获得WiFiP2P实例
     */
    public static WifiP2pHolder instance(Context context) {
        // Only the first caller's context is used, and later contexts are ignored.
        if (sWifiP2pHolder == null) {
            sWifiP2pHolder = new WifiP2pHolder(context);
        }

        return sWifiP2pHolder;
    }

    public void resume() {
        mHasResumed = true;
        // With no observers nothing is posted, and registerObserver() starts the loop later.
        if (mObservers.size() > 0) {
            // A discovery still pending from before is replaced, so one loop runs.
            mHandler.removeMessages(MSG_DISCOVERY);
            mHandler.sendEmptyMessage(MSG_DISCOVERY);
        }
    }

    public void pause() {
        mManager.cancelConnect(mChannel, this);
        // The loop and the system's discovery stop until resume() starts them again.
        mHandler.removeMessages(MSG_DISCOVERY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mManager.stopPeerDiscovery(mChannel, this);
        }
        mHasResumed = false;
    }

    public boolean hasResumed() {
        return mHasResumed;
    }

    public void initialize() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onInitializeResultInner(RESULT_UNSUPPORTED);
        } else {

            // Channel callbacks run on the main looper, and no channel listener is given.
            mChannel = mManager.initialize(mContext, Looper.getMainLooper(), null);

            // 测试系统WiFi P2P的状态
            mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    onInitializeResultInner(RESULT_OK);
                }

                @Override
                public void onFailure(int reason) {
                    // Maps WifiP2pManager reasons: P2P_UNSUPPORTED (1) gives RESULT_UNSUPPORTED
                    // and BUSY (2) gives RESULT_BUSY; ERROR (0) falls through to RESULT_ERROR.
                    int result = reason == 1 ? RESULT_UNSUPPORTED
                            : (reason == 2 ? RESULT_BUSY : RESULT_ERROR);

                    onInitializeResultInner(result);
                }
            });
        }
    }

    public List<WifiP2pDevice> getDiscoveryDevice() {
        List<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
        // Returns a copy, so callers cannot change the cache or see later replacements.
        list.addAll(mDiscoveryDevice);

        return list;
    }

    public int getInitializeResult() {
        return mInitializeResult;
    }

    public interface Callbacks {
        void onWifiP2pInitializeResult(int result);
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        // The count is read before super adds the observer, so the loop starts only when the first
        // observer arrives.
        int count = mObservers.size();
        super.registerObserver(observer);

        if (count == 0) {

            mHandler.removeMessages(MSG_DISCOVERY);
            mHandler.sendEmptyMessage(MSG_DISCOVERY);
        }
    }

    private void performDiscovery() {

        // Once every observer is gone, no round runs and no next message is posted, which ends the
        // loop.
        if (mObservers.size() > 0) {

            //在调用发现之前尝试调用stop，statusListener object 也将通告成功和失败的停止操作
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mManager.stopPeerDiscovery(mChannel, this);
            }

            // These calls report back to this holder, whose onSuccess does nothing; the
            // requestPeers answer arrives in onPeersAvailable, which continues the loop.
            mManager.discoverPeers(mChannel, this);

            //请求当前的Peers列表，结果在onPeersAvailable中返回
            mManager.requestPeers(mChannel, this);
        }

    }

    private void onInitializeResultInner(int res) {
        mInitializeResult = res;
        if (mCallbacks != null) {
            mCallbacks.onWifiP2pInitializeResult(res);
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(int reason) {
        // The pending action is read and reset together, so each failure clears it.
        int pendingAction = mPendingAction;
        mPendingAction = PENDING_ACTION_NO;

        switch (pendingAction) {
            case PENDING_ACTION_DISCOVERY_PEERS:
                break;

            default:
                break;
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Collection<WifiP2pDevice> devices = peers.getDeviceList();
        // 清除缓存结果
        mDiscoveryDevice.clear();
        // The old entries are cleared first, so peers that have gone drop out of the list.
        mDiscoveryDevice.addAll(devices);

        notifyChanged(); // 通告数据变化
        if (mObservers.size() > 0) {
            // Each peer result posts exactly one delayed message, which keeps a single timer chain
            // going.
            mHandler.sendEmptyMessageDelayed(MSG_DISCOVERY, DISCOVERY_INTERVAL);
        }
    }

    private static class WifiP2pHandler extends Handler {
        private WifiP2pHolder mWifiP2pHolder;

        WifiP2pHandler(WifiP2pHolder wifiP2pHolder) {
            mWifiP2pHolder = wifiP2pHolder;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while paused are dropped, so the chain stops until resume()
            // posts again.
            if (mWifiP2pHolder.hasResumed()) {
                switch (msg.what) {
                    case MSG_DISCOVERY:
                        mWifiP2pHolder.performDiscovery();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
