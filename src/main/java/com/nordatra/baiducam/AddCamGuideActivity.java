/*
 * Runs a four-page wizard that collects a camera device ID, a description and the camera's network
 * settings, then runs a multi-step job that adds the camera. The job verifies the ID with an ID
 * server and scans for both the camera's own access point and the chosen Wi-Fi. It then joins the
 * camera's access point, sends it the settings, returns the phone to its earlier Wi-Fi, polls
 * until the camera reports ready, and registers it through BaiduItf. The current step lives in
 * mCrrWorkStep and each change is pushed to the progress fragment; pending ShortRequest objects
 * sit in mRequests so abort and error dialogs can cancel or resend them. Wi-Fi joins run as a
 * message loop on AddCamHandler fed by WifiBroadcastReceiver, and WifiScanResultSource runs scans
 * for observers registered on it.
 */
package com.nordatra.baiducam;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.CamDeviceConfiguration;
import com.nordatra.baiducam.itf.DeviceItf;
import com.nordatra.baiducam.itf.IDServerItf;
import com.nordatra.baiducam.itf.LocalItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.widget.DialogBuilder;
import com.nordatra.baiducam.widget.DialogFactory;
import com.nordatra.baiducam.wifi.WifiP2pHolder;
import com.nordatra.baiducam.wifi.WifiUtils;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddCamGuideActivity extends ActionBarActivity implements View.OnClickListener, WifiP2pHolder.Callbacks {
	
	private static final String TAG = AddCamGuideActivity.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	/**
	 * Page indices run from 0 to 3 in wizard order, and onClick moves by one in either direction.
	 * INVALID_FRAGMENT_INDEX differs from every page, so the first replaceFragment call in
	 * onCreate always builds a page.
	 */
	private static final int FRAGMENT_INDEX_INPUT_DEVICE_ID = 0;
	private static final int FRAGMENT_INDEX_INPUT_DESCRIPTION = 1;
	private static final int FRAGMENT_INDEX_INPUT_NETWORK = 2;
	private static final int FRAGMENT_INDEX_PROGRESS = 3;
	private static final int INVALID_FRAGMENT_INDEX = -1;
	private static final int MINIMUM_FRAGMENT_INDEX = FRAGMENT_INDEX_INPUT_DEVICE_ID;
	private static final int MAXIMUM_FRAGMENT_INDEX = FRAGMENT_INDEX_PROGRESS;
	private static final String FRAGMENT_TAG = "add cam";
	
	private static final String KEY_DEV_CONFIGURATION = "deviceConfiguration";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static final String KEY_DESCRIPTION = "description";
	
	/**
	 * WIFI_CONNECT_MAX_TRY caps whole join attempts, each ending on a wrong network or a stalled
	 * disconnect. WIFI_ATTEMPT_CONNECT_MAX_TRY caps the enableNetwork calls the platform may
	 * refuse within one attempt.
	 */
	private static final int WIFI_CONNECT_MAX_TRY = 3;
	private static final String WIFI_LOCK_TAG = AddCamGuideActivity.class.getName() + ":Wi-Fi Lock";
	/**
	 * After a scan's results arrive, the next scan starts this many milliseconds later, but only
	 * while an observer is still registered.
	 */
	private static final long WIFI_SCAN_STICKY_INTERVAL = 3000L;
	
	/**
	 * These are the states of WifiScanResultSource. A scan starts only from idle, results are read
	 * only while performing, and suspended ignores both until resume.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PERFORMING = 1;
	private static final int STATE_SUSPENDED = 2;
	
	private static final int MSG_CONNECT_WIFI = 5;
	/**
	 * This is the number of one-second checks in a row that must find Wi-Fi disconnected before a
	 * join attempt counts as stopped, about six seconds in all.
	 */
	private static final int JUDGE_WIFI_CONNECTING_STOPPED_COUNT = 6;
	private static final int MSG_CHECK_WIFI_CONNECTING_STOPPED = 7;
	
	/**
	 * Work steps are listed in the order the job runs them, and STEP_NO means no job is running.
	 * The value is logged through POSITIVE_STEP_STRINGS and passed to the progress fragment.
	 */
	private static final int STEP_NO = 0;
	static final int STEP_VERIFY_ID = 1;
	static final int STEP_VERIFY_WIFIS_REACHABLE = 2;
	static final int STEP_CONNECT_DEV = 3;
	static final int STEP_SEND_PARAMS = 4;
	static final int STEP_RECOVER_NETWORK = 5;
	static final int STEP_WAIT_DEV_READY = 6;
	static final int STEP_REGISTER_DEV = 7;
	
	/**
	 * This is the only negative step, used while returning to the earlier Wi-Fi after an abort or
	 * failure. stepString maps it through NEGATIVE_STEP_STRING at index 1.
	 */
	static final int STEP_RECOVER_NETWORK_WHEN_FAILED = - 1;
	private static final int WIFI_ATTEMPT_CONNECT_MAX_TRY = 3;
	/**
	 * Two back presses closer together than this many milliseconds abort the running job; see
	 * determineAbortWork.
	 */
	private static final int ABORT_WORK_DOUBLE_PRESS_TIMEOUT = 1500;
	
	/**
	 * These are expected durations per step in milliseconds. FULLY_EXPECTED_CONSUME equals their
	 * sum, 5000 + 10000 + 10000 + 5000 + 10000 + 60000 + 5000 = 105000, so it has to change along
	 * with them.
	 */
	static final int EXPECTED_VERIFY_ID_CONSUME = 5000;
	static final int EXPECTED_CONNECT_DEV_CONSUME = 10000;
	static final int EXPECTED_REGISTER_DEV_CONSUME = 5000;
	static final int EXPECTED_SEND_PARAMS_CONSUME = 5000;
	static final int EXPECTED_VERIFY_WIFIS_REACHABLE_CONSUME = 10000;
	static final int EXPECTED_RECOVER_NETWORK_CONSUME = 10000;
	static final int EXPECTED_WAIT_DEV_CONSUME = 60000;
	static final int MAX_EXPECTED_REMAINS = 5 * 1000;
	static final int FULLY_EXPECTED_CONSUME = 105000;
	
	private static final int MSG_CHECK_DEV_READY = 4;
	
	/**
	 * The array is indexed by the step value itself, so its order must match STEP_NO through
	 * STEP_REGISTER_DEV, 0 to 7.
	 */
	private static final String[] POSITIVE_STEP_STRINGS = {"STEP_NO",
		"STEP_VERIFY_ID", "STEP_VERIFY_WIFIS_REACHABLE",
		"STEP_CONNECT_DEV", "STEP_SEND_PARAMS", "STEP_RECOVER_NETWORK", "STEP_WAIT_DEV_READY",
		"STEP_REGISTER_DEV"};
	
	private static final String[] NEGATIVE_STEP_STRING = {"",
			"STEP_RECOVER_NETWORK_WHEN_FAILED"};
	
	/**
	 * Device-ready polling checks every 3 s, limits each request to 4 s, and shows a dialog once
	 * 72 s have passed since mWaitDevStartTime.
	 */
	private static final long CHECK_DEV_READY_INTERVAL = 3 * 1000;
	private static final long CHECK_DEV_READY_MAX_WAIT = 72 * 1000;
	private static final int CHECK_DEV_READY_REQUEST_TIMEOUT = 4000;
	
	private static final long CHECK_CONNECTING_WIFI_ACTIVE_INTERVAL = 1000;
	
	
	/**
	 * Holds the camera's network settings. It is saved to and restored from the instance state
	 * bundle, and handed to the network page and to the set-network request.
	 */
	private CamDeviceConfiguration mCamDeviceConfiguration;
	
	private String mDeviceId;
	private String mDescription;
	
	private boolean mIsBackEnable;
	private boolean mIsForwardEnable;
	
	private int mCurrentFragmentIndex;
	
	private Button mBackButton;
	
	private Button mForwardButton;
	
	private boolean mHasCreated;
	private boolean mHasResumed;
	private Dialog mWaitCancelDialog;
	private boolean mIgnorePoorNetwork;
	/**
	 * Uptime at which device-ready polling began; handleDevNotReady measures the 72 s window from
	 * it.
	 */
	private long mWaitDevStartTime;
	
	
	private LocalItf.CamLocalInfo mCamLocalInfo;
	
	

	
	private WifiP2pHolder mWifiP2pHolder;
	
	
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
	
	private WifiBroadcastReceiver mReceiver = new WifiBroadcastReceiver();
	
	
	private WifiScanResultSource mWifiScanResultSource;
	
	/**
	 * SSID and passphrase of the camera's own access point, both set to the same string in
	 * dispatchAddCamProgressBegin.
	 */
	private String mDeviceAPSSID;
	private String mDeviceAPPassword;
	/**
	 * The current work step; change it only through setCrrWorkStep so the progress fragment is
	 * told.
	 */
	private int mCrrWorkStep = STEP_NO;
	/**
	 * Holds the requests of the current step. It is cleared or rebuilt at each step change and
	 * walked by the abort and error handlers to cancel or resend.
	 */
	private List<ShortRequest> mRequests;
	/**
	 * Uptime of the previous back press on the progress page; it is zero until the first press.
	 */
	private long mRequestAbortTime = 0;
	
	/**
	 * The SSID the phone was on before the job began, or null. The job reconnects to it after
	 * talking to the camera.
	 */
	private String mOldWifiSSID;
	/**
	 * mConnectingWifiSSID is the network being joined, or null. The two try counters track retries
	 * and mWifiDisconnectedCount counts disconnected checks. mIsInterestedInWifiStateChanging
	 * limits the broadcast receiver to the window after enableNetwork is accepted.
	 */
	private int mWifiConnectTryCount;
	private int mWifiAttemptConnectTryCount;
	private String mConnectingWifiSSID;
	private int mWifiDisconnectedCount;
	private boolean mIsInterestedInWifiStateChanging;
	
	private boolean mIsWorkSuccess;
	/**
	 * This flag makes handleSendParamsError raise only one dialog when both parameter requests
	 * fail. mIsShowingDialog does the same for the scan dialogs.
	 */
	private boolean mIsShowingSendParamsFailedDialog;
	private boolean mIsShowingDialog;
	
	
	
	/**
	 * The handler is created with the activity, so messages can be sent from onCreate onward; it
	 * holds the activity only weakly.
	 */
	public AddCamGuideActivity() {
		mIsBackEnable = true;
		mIsForwardEnable = true;
		mRequests = new ArrayList<ShortRequest>();
		mHandler = new AddCamHandler(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// On recreation the ID, description and network configuration come from the saved bundle.
		// A fresh start builds a new configuration from this context.
		if (savedInstanceState != null) {
			mDeviceId = savedInstanceState.getString(KEY_DEVICE_ID);
			mDescription = savedInstanceState.getString(KEY_DESCRIPTION);
			
			mCamDeviceConfiguration =
					savedInstanceState.getParcelable(KEY_DEV_CONFIGURATION);
		} else {
			mCamDeviceConfiguration = new CamDeviceConfiguration(this);
		}
		
		mCamLocalInfo = new LocalItf.CamLocalInfo();
		
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// A scan-only lock is held between onResume and onPause so the Wi-Fi radio stays available
		// for scans.
		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, WIFI_LOCK_TAG);
		
		mHasCreated = true;
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// Scanning and joining need Wi-Fi on, so it is switched on here and again in onResume.
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		
		// Built after mWifiManager is set, because the constructor reads cached scan results and
		// starts the first scan.
		mWifiScanResultSource = new WifiScanResultSource();
		
		
		setContentView(R.layout.activity_add_cam_guide);
		
		mBackButton = (Button) findViewById(R.id.button_back);
		mBackButton.setOnClickListener(this);
		mBackButton.setEnabled(mIsBackEnable);
		
		mForwardButton = (Button) findViewById(R.id.button_forward);
		mForwardButton.setOnClickListener(this);
		mForwardButton.setEnabled(mIsForwardEnable);
		
		mWaitCancelDialog = DialogFactory.createWaitDialog(this, R.string.canceling);
		
		// Wireless is always enabled in the configuration, so the reachability step looks for the
		// chosen Wi-Fi as well as for the camera.
		mCamDeviceConfiguration.network.wireless.enable = true;
		
		mDescription = getString(R.string.page_my_cams);
		// Resetting to the invalid index keeps replaceFragment from skipping the first page.
		mCurrentFragmentIndex = INVALID_FRAGMENT_INDEX;
		replaceFragment(FRAGMENT_INDEX_INPUT_DEVICE_ID);
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		mHasResumed = true;
		
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		// The lock, the receiver and the scan source are each paired with a matching call in
		// onPause.
		mWifiLock.acquire();
		
		
		mReceiver.register();
		
		
		mWifiScanResultSource.resume();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_DEVICE_ID, mDeviceId);
		outState.putString(KEY_DESCRIPTION, mDescription);
		outState.putParcelable(KEY_DEV_CONFIGURATION, mCamDeviceConfiguration);
	}
	
	@Override
	protected void onPause() {
		mHasResumed = false;
		
		// Suspending first stops result handling before the receiver that delivers
		// SCAN_RESULTS_AVAILABLE is removed.
		mWifiScanResultSource.suspend();
		
		
		mReceiver.unregister();
		
		
		mWifiLock.release();
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
	
		mHasCreated = false;
		super.onDestroy();
	}

	public WifiScanResultSource getWifiScanResultSource() {
		return mWifiScanResultSource;
	}
	
	@Override
	public void onBackPressed() {
		// determineAbortWork returns true when it consumed the press; only otherwise does the
		// default back behavior run.
		if (!determineAbortWork())
			super.onBackPressed();
	}
	
	Handler getHandler() {
		return mHandler;
	}
	
	WifiP2pHolder getWifiP2pHolder() {
		return mWifiP2pHolder;
	}

	@Override
	public void onWifiP2pInitializeResult(int res) {
		
	}
	
	/**
	 * @param fragmentIndex one of
	 * @see #FRAGMENT_INDEX_INPUT_DEVICE_ID
	 * @see #FRAGMENT_INDEX_INPUT_DESCRIPTION
	 * @see #FRAGMENT_INDEX_INPUT_NETWORK
	 * @see #FRAGMENT_INDEX_PROGRESS
	 */
	private void replaceFragment(int fragmentIndex) {
		// Asking for the page already shown does nothing. Each page gets a fresh fragment with its
		// current value in the arguments, so values entered earlier appear again on return.
		if (mCurrentFragmentIndex != fragmentIndex) {
			
			Fragment fragment;
			Bundle bundle = new Bundle();
			
			switch (fragmentIndex) {
			case FRAGMENT_INDEX_INPUT_DEVICE_ID:
				fragment = new AddCamGuideDeviceIdFragment();
				bundle.putString(KEY_DEVICE_ID, mDeviceId);
				fragment.setArguments(bundle);
				break;
			case FRAGMENT_INDEX_INPUT_DESCRIPTION:
				fragment = new AddCamGuideDescriptionFragment();
				bundle.putString(KEY_DESCRIPTION, mDescription);
				fragment.setArguments(bundle);
				break;
			case FRAGMENT_INDEX_INPUT_NETWORK:
				fragment = new AddCamGuideNetworkFragment();
				bundle = new Bundle();
				bundle.putParcelable(AddCamGuideNetworkFragment.KEY_NETWORK_CONFIGURATION, 
						mCamDeviceConfiguration.network);
				fragment.setArguments(bundle);
				break;
			case FRAGMENT_INDEX_PROGRESS:
				fragment = new AddCamGuideProgressFragment();
				break;
			default:
				throw new IllegalArgumentException();
			}
			
			mCurrentFragmentIndex = fragmentIndex;
			// Back is hidden on the first page and forward on the progress page, because the job
			// itself moves on from the last page.
			mBackButton.setVisibility(mCurrentFragmentIndex != 0 ? View.VISIBLE : View.INVISIBLE);
			mForwardButton.setVisibility(mCurrentFragmentIndex == FRAGMENT_INDEX_PROGRESS ? View.INVISIBLE : View.VISIBLE);
			
			// The fragment goes into R.id.content_panel, which is where onClick and
			// getProgressFragment look it up.
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.replace(R.id.content_panel, fragment, FRAGMENT_TAG).commit();
		}
	}

	
	public void onClick(View v) {
		int nextFragmentIndex;
		
		// Back gives the index minus one and forward gives it plus one; any other view is ignored.
		if (v.getId() == R.id.button_back) {
			nextFragmentIndex = mCurrentFragmentIndex - 1;
		} else if (v.getId() == R.id.button_forward) {
			nextFragmentIndex = mCurrentFragmentIndex + 1;
		} else {
			return;
		}
		
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_panel);

		// Before a page is left in either direction, its value is read from the fragment shown.
		// Leaving the network page makes that fragment collect its parameters.
		switch (mCurrentFragmentIndex) {
		case FRAGMENT_INDEX_INPUT_DEVICE_ID:
			mDeviceId = ((AddCamGuideDeviceIdFragment)fragment).getDeviceId();
			mCamLocalInfo.deviceId = mDeviceId;
			break;
		case FRAGMENT_INDEX_INPUT_DESCRIPTION:
			mDescription = ((AddCamGuideDescriptionFragment)fragment).getDescription();
			break;
		case FRAGMENT_INDEX_INPUT_NETWORK:
			AddCamGuideNetworkFragment networkFragment = (AddCamGuideNetworkFragment)fragment;
			networkFragment.collectParameters();
			break;
		
		}
	
		replaceFragment(nextFragmentIndex);
	}
	
	/**
	 * The wanted state is stored even before onCreate, and onCreate then applies the stored flag
	 * once it finds the button.
	 */
	void setBackEnable(boolean enable) {
		if (enable != mIsBackEnable) {
			mIsBackEnable = enable;
			if (mHasCreated) {
				mBackButton.setEnabled(mIsBackEnable);
			}
		}
	}
	
	void setForwardEnable(boolean enable) {
		if (enable != mIsForwardEnable) {
			mIsForwardEnable = enable;
			if (mHasCreated) {
				mForwardButton.setEnabled(mIsForwardEnable);
			}
		}
	}
	
	/**
	 * If the phone is already on the SSID, the connected path runs at once; if it is already
	 * joining the same SSID, nothing happens. Otherwise a saved configuration is needed, and a
	 * fresh join starts through MSG_CONNECT_WIFI with both try counters reset. A missing saved
	 * configuration goes straight to the attempt-failure handling.
	 */
	private void connectWifi(String ssid) {
		
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo != null &&
				ssid.equals(trimSSID(wifiInfo.getSSID()))) {
			onWifiConnected(ssid);
		} else if (!ssid.equals(mConnectingWifiSSID)) {
			WifiConfiguration wifiConfiguration = findWifiConfigurationWithSSID(this, ssid);
			if (wifiConfiguration == null) {
				if (DEBUG) {
					Log.d(TAG, "Trying to connect to a Wi-Fi which is not configured, ssid " + ssid);
				}
				handleAttemptConnectWifiFailed(ssid);
			} else {
				
				// Without this, messages from an earlier join would keep running against the new
				// SSID.
				if (mConnectingWifiSSID != null) {
					mHandler.removeMessages(MSG_CONNECT_WIFI);
					mHandler.removeMessages(MSG_CHECK_WIFI_CONNECTING_STOPPED);
				}
				mConnectingWifiSSID = ssid;
				mWifiConnectTryCount = 0;
				mWifiAttemptConnectTryCount = 0;
				if (DEBUG) {
					Log.d(TAG, "begin connecting wifi : " + ssid);
				}
				mHandler.sendEmptyMessage(MSG_CONNECT_WIFI);
				
			}
		}
	}
	
	/**
	 * Returns true when the back press is consumed, which never happens off the progress page. On
	 * that page, a press more than 1500 ms after the previous one only shows a hint; presses at
	 * uptime 20000 and 21000 differ by 1000, so the second one aborts. Aborting cancels what the
	 * current step has pending. Steps that never touched Wi-Fi then reset; the others remove the
	 * camera network and reconnect to the earlier Wi-Fi.
	 */
	private boolean determineAbortWork() {
		boolean ret;
		if (mCurrentFragmentIndex == FRAGMENT_INDEX_PROGRESS) {
			long checkTime;
			long lastTime = mRequestAbortTime;
			long absoluteTime = SystemClock.uptimeMillis();
			// The time is stored on every press, so the interval always runs from the press just
			// before.
			checkTime = mRequestAbortTime = absoluteTime;
			
			if (checkTime - lastTime > ABORT_WORK_DOUBLE_PRESS_TIMEOUT) {
				
			Toast.makeText(this, R.string.press_again_to_stop,
					Toast.LENGTH_SHORT).show();
				ret = true;
			} else {
				
				boolean needRecoverNetwork = false;
				Iterator<ShortRequest> iter;
				switch (mCrrWorkStep) {
				
				case STEP_VERIFY_ID:
					iter = mRequests.iterator();
					while (iter.hasNext()) {
						iter.next().cancel();
						iter.remove();
					}
					break;
				
				// Unregistering the scan observer stops any reachability result from arriving
				// after the abort.
				case STEP_VERIFY_WIFIS_REACHABLE:
					mWifiScanResultSource.unregisterObserver(mSearchNetworkWifiAndDevDataSetObserver);
					break;
				case STEP_RECOVER_NETWORK:
					needRecoverNetwork = true;
					break;
				case STEP_CONNECT_DEV:
					
					mHandler.removeMessages(MSG_CONNECT_WIFI);
					mHandler.removeMessages(MSG_CHECK_WIFI_CONNECTING_STOPPED);
					// The next attempt connects to the device anew.
					mConnectingWifiSSID = null;
					needRecoverNetwork = true;
					break;
				case STEP_SEND_PARAMS:
					iter = mRequests.iterator();
					while (iter.hasNext()) {
						iter.next().cancel();
						iter.remove();
					}
					needRecoverNetwork = true;
					break;
				
				case STEP_REGISTER_DEV:
					iter = mRequests.iterator();
					while (iter.hasNext()) {
						iter.next().cancel();
						iter.remove();
					}
					break;
				case STEP_WAIT_DEV_READY:
					iter = mRequests.iterator();
					while (iter.hasNext()) {
						iter.next().cancel();
						iter.remove();
					}
					mHandler.removeMessages(MSG_CHECK_DEV_READY);
					break;
				}
				// Steps that never touched Wi-Fi reset at once and return false, so onBackPressed
				// goes on to the default back handling.
				if (!needRecoverNetwork) {
					resetWork();
					ret = false;
				} else {
					
					mWaitCancelDialog.show();
					
					// The saved camera network is removed. The wait dialog stays up until
					// onWifiConnected or a failure handler sees STEP_RECOVER_NETWORK_WHEN_FAILED
					// and dismisses it.
					WifiConfiguration wifiConfiguration = findWifiConfigurationWithSSID(this, mDeviceAPSSID);
					if (wifiConfiguration != null) {
						mWifiManager.removeNetwork(wifiConfiguration.networkId);
					}
					
					setCrrWorkStep(STEP_RECOVER_NETWORK_WHEN_FAILED);
					
					if (mOldWifiSSID != null) {
						connectWifi(mOldWifiSSID);
					} else {
						// no previous Wi-Fi to go back to
						mWaitCancelDialog.dismiss();
						resetWork();
					}
					ret = true;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Called when the progress page starts. The camera's SSID is a fixed prefix plus the last six
	 * characters of the device ID, with the same string as passphrase, so the ID needs at least
	 * six characters. The job starts 500 ms later, and only if the activity is still resumed.
	 */
	void dispatchAddCamProgressBegin() {
		mDeviceAPSSID = "corsee" + mDeviceId.substring(mDeviceId.length() - 6);
		mDeviceAPPassword = mDeviceAPSSID;

		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		// The platform reports "<unknown ssid>" when no network is joined; in that case
		// mOldWifiSSID keeps its earlier value.
		if (connectionInfo != null && !"<unknown ssid>".equals(trimSSID(connectionInfo.getSSID()))) {
			mOldWifiSSID = trimSSID(connectionInfo.getSSID());
		}
		
		mHandler.postDelayed(new Runnable() {
			
			public void run() {
				if (mHasResumed)
					beginWork();
			}
			
		}, 500);
	}
	
	/**
	 * Only a successful job closes the wizard with RESULT_OK; otherwise the call does nothing.
	 */
	void dispatchAddCamProgressFinished() {
		if(mIsWorkSuccess) {
			
			Toast.makeText(this, R.string.add_cam_success,
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Only a real change is logged and forwarded. Because getProgressFragment casts, this must run
	 * while the progress page is the fragment in content_panel.
	 */
	private void setCrrWorkStep(int step) {
		if (mCrrWorkStep != step) {
			if (DEBUG) {
				Log.d(TAG, "step : " + step + ", " + stepString(step));
			}
			mCrrWorkStep = step;
			getProgressFragment().dispatchOnWorkStepChanged(mCrrWorkStep);
		}
	}
	
	/**
	 * A negative step indexes NEGATIVE_STEP_STRING by its absolute value, so -1 maps to index 1. A
	 * non-negative step indexes POSITIVE_STEP_STRINGS directly.
	 */
	private static String stepString(int step) {
		return step < 0 ?
				NEGATIVE_STEP_STRING[-step] : POSITIVE_STEP_STRINGS[step];
		
	}
	
	/**
	 * Strips one leading and one trailing double quote, since the platform reports SSIDs wrapped
	 * in quotes. A quoted "Home" becomes Home, an unquoted name comes back unchanged, and null
	 * stays null.
	 */
	static String trimSSID(String ssid) {
		String ret;
		
		if (ssid == null) {
			ret = null;
		} else {
			if (ssid.startsWith("\"")) {
				ssid = ssid.substring(1);
			}
			if (ssid.endsWith("\"")) {
				ssid = ssid.substring(0, ssid.length() - 1);
			}
			ret = ssid;
		}
		return ret;
	}
	
	private AddCamGuideProgressFragment getProgressFragment() {
		return (AddCamGuideProgressFragment)getSupportFragmentManager()
				.findFragmentById(R.id.content_panel);
	}
	
	/**
	 * Pending transactions run first so the progress fragment is attached before setCrrWorkStep
	 * reaches it. The verify request becomes mRequests element 0, which the retry in
	 * handleVerifyIdError resends.
	 */
	private void beginWork() {
		if (DEBUG) {
			Log.d(TAG, "Begin work ...");
		}
		
		getSupportFragmentManager().executePendingTransactions();
		
		mRequests.clear();
		setCrrWorkStep(STEP_VERIFY_ID);
		mRequests.add(IDServerItf.instance(this).
	    		genVerifyIdRequest(mDeviceId).request(mIDServerItfListener));
		
	}
	
	/**
	 * The progress fragment is reset and told the step is STEP_NO while it is still shown; only
	 * then does the network page replace it.
	 */
	private void resetWork() {
		getProgressFragment().resetPerform();
		setCrrWorkStep(STEP_NO);
		replaceFragment(FRAGMENT_INDEX_INPUT_NETWORK);
	}
	
	/**
	 * Returns the first saved network whose unquoted SSID equals ssid, or null when none matches.
	 */
	private static WifiConfiguration findWifiConfigurationWithSSID(Context context, String ssid) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(WIFI_SERVICE);
		List<WifiConfiguration> l = wifiManager.getConfiguredNetworks();
		WifiConfiguration matchedConfiguration = null;
		// Wi-Fi that is off gives no list.
		if (l == null) {
			return null;
		}
		Iterator<WifiConfiguration> iter = l.iterator();
		while (iter.hasNext()) {
			WifiConfiguration wifiConfiguration2 = iter.next();
			if (ssid.equals(trimSSID(wifiConfiguration2.SSID))) {
				matchedConfiguration = wifiConfiguration2;
				break;
			}
		}
		return matchedConfiguration;
	}
	
	/**
	 * Routes a finished join by the current step. On the camera's access point the parameters are
	 * sent, back on the earlier Wi-Fi the device-ready wait begins, and after an abort the wizard
	 * resets. Any other step ignores the call.
	 */
	private void onWifiConnected(String ssid) {
		if (mCrrWorkStep == STEP_CONNECT_DEV) {
			if (DEBUG) {
				Log.d(TAG, "Connected to device");
			}
			setCrrWorkStep(STEP_SEND_PARAMS);
			performSendParams();
		} else if (mCrrWorkStep == STEP_RECOVER_NETWORK) {
			if (DEBUG) {
				Log.d(TAG, "The Wi-Fi network has been recovered");
			}
			performWaitDeviceApplyConfigurations();
		} else if (mCrrWorkStep == STEP_RECOVER_NETWORK_WHEN_FAILED) {
			if (mWaitCancelDialog.isShowing())
				mWaitCancelDialog.dismiss();
			resetWork();
		}
	}
	
	/**
	 * Called when a join has failed for good after its retries, and the step picks the dialog. For
	 * the camera it offers retry or a return to the earlier Wi-Fi, and for recovery it offers
	 * retry or reset. For recovery after an abort it shows a notice that resets the wizard.
	 */
	private void handleConnectWifiFailed(String ssid) {
		AddCamGuideProgressFragment fragment = getProgressFragment();
		
		
		// Stops the receiver from handling further state changes of the failed join.
		mIsInterestedInWifiStateChanging = false;
		
		if (mCrrWorkStep == STEP_CONNECT_DEV) {
			if (DEBUG) {
				Log.d(TAG, "Failed to connect to device");
			}
			fragment.pausePerform();
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.could_not_connect_to_device)
					.setPositiveButton(R.string.retry, 
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									getProgressFragment().resumePerform();
									// connectWifi ignores an SSID already being joined, but the
									// failure path cleared mConnectingWifiSSID, so this starts a
									// new join.
									connectWifi(mDeviceAPSSID);
								}
							})
					.setNegativeButton(R.string.cancel, null)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling removes the saved camera network. If there is an
								// earlier Wi-Fi, the phone returns to it under
								// STEP_RECOVER_NETWORK_WHEN_FAILED; otherwise the wizard resets.
								WifiConfiguration wifiConfiguration = 
												findWifiConfigurationWithSSID(AddCamGuideActivity.this,
												mDeviceAPSSID);
								if (wifiConfiguration != null) {
									mWifiManager.removeNetwork(wifiConfiguration.networkId);
								}
								
								if (mOldWifiSSID != null) {
									setCrrWorkStep(STEP_RECOVER_NETWORK_WHEN_FAILED);
									mWaitCancelDialog.show();
									connectWifi(mOldWifiSSID);
								} else {
									resetWork();
								}
							}
					})
					.show();
		} else if (mCrrWorkStep == STEP_RECOVER_NETWORK) {
			if (DEBUG) {
				Log.d(TAG, "Failed to recover the Wi-Fi network");
			}
			fragment.pausePerform();
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.recover_network_failed)
					.setPositiveButton(R.string.retry, 
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									connectWifi(mOldWifiSSID);
								}
							})
					.setNegativeButton(R.string.cancel, null)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onCancel(DialogInterface dialog) {
								resetWork();
							}
					}).show();
		} else if (mCrrWorkStep == STEP_RECOVER_NETWORK_WHEN_FAILED) {
			if (mWaitCancelDialog.isShowing())
				mWaitCancelDialog.dismiss();
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.recover_network_failed)
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onDismiss(DialogInterface dialog) {
							resetWork();
						}
					})
					.show();
		}
	}
	
	/**
	 * Called when a join could not start: there was no saved configuration, or enableNetwork was
	 * refused three times. For the camera step, the camera network is removed and the phone
	 * returns to the earlier Wi-Fi once the dialog closes. For either recovery step, a notice
	 * resets the wizard.
	 */
	private void handleAttemptConnectWifiFailed(String ssid) {
		AddCamGuideProgressFragment fragment = getProgressFragment();
		
		fragment.pausePerform();
		if (mCrrWorkStep == STEP_CONNECT_DEV) {
			if (DEBUG) {
				Log.d(TAG, "Attemping to connect to device failed");
			}
			
			WifiConfiguration wifiConfiguration = 
					findWifiConfigurationWithSSID(AddCamGuideActivity.this,
					mDeviceAPSSID);
			if (wifiConfiguration != null) {
				mWifiManager.removeNetwork(wifiConfiguration.networkId);
			}
			
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.could_not_connect_to_device)
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mOldWifiSSID != null) {
								setCrrWorkStep(STEP_RECOVER_NETWORK_WHEN_FAILED);
								mWaitCancelDialog.show();
								connectWifi(mOldWifiSSID);
							} else {
								resetWork();
							}
						}
					})
					.show();
		} else if (mCrrWorkStep == STEP_RECOVER_NETWORK ||
				mCrrWorkStep == STEP_RECOVER_NETWORK_WHEN_FAILED) {
			if (DEBUG) {
				Log.d(TAG, "Attempting to recover the network failed, step : " + mCrrWorkStep);
			}
			
			// Only the plain recovery step pauses the progress fragment here; the abort path uses
			// the wait dialog instead, which is closed next.
			if (mCrrWorkStep == STEP_RECOVER_NETWORK)
				fragment.pausePerform();
			if (mWaitCancelDialog.isShowing()) {
				mWaitCancelDialog.dismiss();
			}
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.recover_network_failed)
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetWork();
							}
					})
					.show();
		}
	}
	
	
	/**
	 * Handles a failed verify request by its error code. An invalid ID sends the user back to the
	 * ID page and an unreachable server offers a retry. Any other error closes the activity after
	 * a notice.
	 */
	private void handleVerifyIdError(IDServerItf.Request req) {
		AddCamGuideProgressFragment progressFragment = getProgressFragment();
		progressFragment.pausePerform();
		// 7: the id server rejected the device id
		if (req.getError() == IDServerItf.ERROR_INVALID_ID) {
			if (DEBUG) {
				Log.d(TAG, "Invalid device id, " + mDeviceId);
			}
			new DialogBuilder(this)
					.setTitle(R.string.invalid_id)
					.setMessage(R.string.ask_choose_id_again)
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onDismiss(DialogInterface dialog) {
								AddCamGuideProgressFragment progressFragment = 
										getProgressFragment();
								progressFragment.resetPerform();
								mRequests.clear();
								setCrrWorkStep(STEP_NO);
								replaceFragment(FRAGMENT_INDEX_INPUT_DEVICE_ID);
							}
					})
					.show();
		} else if (req.getError() == IDServerItf.ERROR_UNREACHED) {
			if (DEBUG) {
				Log.d(TAG, "Connection failed");
			}
			new DialogBuilder(this)
					.setTitle(R.string.connection_failed)
					.setMessage(R.string.connection_failed_query_retry)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							AddCamGuideProgressFragment fragment = getProgressFragment();
							fragment.resumePerform();
							// Resends the stored verify request, mRequests element 0, which
							// beginWork put there.
							mRequests.get(0).request();
						}
					}).setNegativeButton(R.string.cancel, null)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onCancel(DialogInterface dialog) {
							
							mRequests.clear();
							resetWork();
						}
					}).show();
			
		} else {
			
			
			if (DEBUG) {
				Log.d(TAG, "Unexpected error, err " + req.getError() +
						", " + req.getError());
			}
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.verify_id_error) + 
							"Error : " + req.getError())
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onDismiss(DialogInterface dialog) {
								mRequests.clear();
								resetWork();
								finish();
							}
					})
					.show();
		}
	}
	
	/**
	 * Both parameter requests report to this one handler, and the flag keeps a second failure from
	 * stacking a second dialog.
	 */
	private void handleSendParamsError() {
		getProgressFragment().pausePerform();
		
		if (!mIsShowingSendParamsFailedDialog) {
			mIsShowingSendParamsFailedDialog = true;
			new DialogBuilder(AddCamGuideActivity.this)
					.setTitle(R.string.connection_failed)
					.setMessage(R.string.send_dev_params_failed)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getProgressFragment().resumePerform();
									
									// Retry resends each remaining request that is not in flight;
									// mDeviceItfListener has already removed the ones that
									// succeeded.
									for (ShortRequest r : mRequests) {
										if (!r.isRequesting())
											r.request();
									}
									mIsShowingSendParamsFailedDialog = false;
								}
							}).setNegativeButton(R.string.cancel, null)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {			
								@SuppressWarnings("synthetic-access")
								@Override
								public void onCancel(DialogInterface dialog) {
									mIsShowingSendParamsFailedDialog = false;
									for (ShortRequest r : mRequests) {
										r.cancel();
									}
									mRequests.clear();
									
									WifiConfiguration wifiConfiguration = 
											findWifiConfigurationWithSSID(AddCamGuideActivity.this,
											mDeviceAPSSID);
									if (wifiConfiguration != null) {
										mWifiManager.removeNetwork(wifiConfiguration.networkId);
									}
									
									if (mOldWifiSSID != null) {
										setCrrWorkStep(STEP_RECOVER_NETWORK_WHEN_FAILED);
										mWaitCancelDialog.show();
										connectWifi(mOldWifiSSID);
									} else {
										resetWork();
									}
								}
							}).show();
		}
	}
	
	/**
	 * Called for each GET_STATE result that is not a success with STATE_OK. From the third failure
	 * on, unless the user chose to go on, a poor-network dialog appears. Otherwise a timeout
	 * dialog appears once 72 s have passed: with a start at uptime 100000, a result at 172500 is
	 * past 172000. Failing both, another check is queued 3 s later.
	 */
	private void handleDevNotReady(ShortRequest req) {
		AddCamGuideProgressFragment progressFragment = getProgressFragment();
		if (req.getFailedCount() >= 3 && !mIgnorePoorNetwork) {
			// network is poor
			progressFragment.pausePerform();
			new DialogBuilder(this)
					.setMessage(R.string.wait_dev_failed_continuously)
					.setPositiveButton(R.string.go_on, 
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("synthetic-access")
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Going on sets mIgnorePoorNetwork, so later failures skip
									// this dialog and fall through to the time check.
									mIgnorePoorNetwork = true;
									AddCamGuideProgressFragment progressFragment = getProgressFragment();
									progressFragment.resumePerform();
									mHandler.sendEmptyMessage(MSG_CHECK_DEV_READY);
								}
					}).setNegativeButton(R.string.give_up, null)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onCancel(DialogInterface dialog) {
							mRequests.clear();
							resetWork();
						}
					}).show();
		} else {
			// device may still not ready after applying network configuration
			long absoluteTime = SystemClock.uptimeMillis();
			if (absoluteTime > mWaitDevStartTime + CHECK_DEV_READY_MAX_WAIT) {
				progressFragment.pausePerform();
				new DialogBuilder(this)
						.setTitle(R.string.dev_not_respond)
						.setMessage(R.string.wait_dev_failed_timeout)
						.setPositiveButton(R.string.go_on, 
								new DialogInterface.OnClickListener() {
									@SuppressWarnings("synthetic-access")
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AddCamGuideProgressFragment progressFragment = getProgressFragment();
										progressFragment.resumePerform();
										// Continuing after a timeout restarts the 72 s window and
										// lets the poor-network dialog appear again.
										mIgnorePoorNetwork = false;
										mWaitDevStartTime = SystemClock.uptimeMillis();
										mHandler.sendEmptyMessage(MSG_CHECK_DEV_READY);
									}
						}).setNegativeButton(R.string.give_up, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onCancel(DialogInterface dialog) {
								mRequests.clear();
								resetWork();
							}
						}).show();
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_CHECK_DEV_READY, CHECK_DEV_READY_INTERVAL);
			}
		}
	}
	
	/**
	 * An unreachable server is retried at once while the request has failed fewer than two times:
	 * failedCount 1 resends and failedCount 2 opens a retry dialog. If a register request finds
	 * the camera already present, a validate request follows. A validate refused for permission,
	 * or any other error, ends the activity after a notice.
	 */
	private void handleRegisterError(BaiduItf.Request req) {
		AddCamGuideProgressFragment progressFragment = getProgressFragment();
		if (req.getError() == BaiduItf.ERROR_UNREACHED) {
			if (req.getFailedCount() < 2) {
				req.request();
			} else {
				progressFragment.pausePerform();
				new DialogBuilder(this)
						.setTitle(R.string.error)
						.setMessage(R.string.connection_failed_query_retry)
						.setPositiveButton(R.string.retry, 
								new DialogInterface.OnClickListener() {
									@SuppressWarnings("synthetic-access")
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AddCamGuideProgressFragment progressFragment = 
												getProgressFragment();
										progressFragment.resumePerform();
										req.request();
									}
						}).setNegativeButton(R.string.cancel, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onCancel(DialogInterface dialog) {
								mRequests.clear();
								resetWork();
							}
						}).show();
			}
		} else if (req.getType() == BaiduItf.PcsDev_REGISTER_CAM &&
				req.getError() == BaiduItf.ERROR_DEV_EXIST) {
			// The validate request is added next to the register request, and mBaiduItfListener
			// finishes the job when it succeeds.
			mRequests.add(BaiduItf.instance(this).
			pcsDevGenValidateRequest(mDeviceId).request(mBaiduItfListener));
		} else if (req.getType() == BaiduItf.PcsDev_VALIDATE &&
				req.getError() == BaiduItf.ERROR_DEV_PERMISSION) {
			progressFragment.pausePerform();
			new DialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(getResources()
							.getString(R.string.validate_dev_failed))
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onDismiss(DialogInterface dialog) {
							mRequests.clear();
							resetWork();
							finish();
						}
					}).show();
		} else {
			progressFragment.pausePerform();
			new DialogBuilder(this).setTitle(R.string.error)
					.setMessage(getResources().getString(R.string.register_cam_failed) +
						"Error " + req.getError()).setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void onDismiss(DialogInterface dialog) {
							mRequests.clear();
							resetWork();
							finish();
						}
					}).show();
		}
	}
	
	/**
	 * Sends the media ID and the network settings as two parallel requests to the gateway of the
	 * network now joined. Both go into mRequests, and mDeviceItfListener moves on only once both
	 * have succeeded.
	 */
	private void performSendParams() {
		WifiManager wifiManager = mWifiManager;
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		if(DEBUG) {
			Log.d(TAG, "gateway is " + Integer.toHexString(dhcpInfo.gateway));
		}
		// DhcpInfo stores an address with its first octet in the low byte. Written in native order
		// on a little-endian device, the bytes come out in dotted order, so 0x0101A8C0 becomes
		// 192.168.1.1.
		byte[] buf = new byte[4];
		
		IntBuffer intBuf = ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder()).asIntBuffer();
		intBuf.put(dhcpInfo.gateway);
		
		DeviceItf itf;
		try {
			itf = new DeviceItf(getApplicationContext(), Inet4Address.getByAddress(buf).getHostAddress());
		} catch (UnknownHostException e) {
			// cannot happen, the address is always 4 bytes long
			throw new RuntimeException(e);
		}
		mRequests.clear();
		mRequests.add(itf.genSetBaiduMediaRequest(mDeviceId)
					.request(mDeviceItfListener));
		
		mRequests.add(itf.genSetNetWorkRequest(mCamDeviceConfiguration.network)
					.request(mDeviceItfListener));
	}
	
	private void performWaitDeviceApplyConfigurations() {
		// mWaitDevStartTime starts the device-ready polling window; registering follows once
		// the camera reports ready (GETSTATE, type 4).
		setCrrWorkStep(STEP_WAIT_DEV_READY);
		mWaitDevStartTime = SystemClock.uptimeMillis();
		// Clearing mRequests makes the first MSG_CHECK_DEV_READY build a fresh GET_STATE request.
		mRequests.clear();
		mHandler.sendEmptyMessage(MSG_CHECK_DEV_READY);
	}
	
	private Handler mHandler;
	
	/**
	 * Runs once per registration: it unregisters itself, then checks the latest scan for the
	 * camera's access point and, with wireless enabled, for the chosen Wi-Fi. If either is
	 * missing, a rescan-or-cancel dialog opens, and rescanning re-registers the observer, which
	 * starts a new scan. If both are found, it adds a PSK configuration for the camera's access
	 * point and joins it.
	 */
	private DataSetObserver mSearchNetworkWifiAndDevDataSetObserver = new DataSetObserver() {
		
		public void onChanged() {
			
			mWifiScanResultSource.unregisterObserver(mSearchNetworkWifiAndDevDataSetObserver);
			AddCamGuideProgressFragment progressFragment = getProgressFragment();
			ScanResult res = null;
			List<ScanResult> results = mWifiScanResultSource.getResult();
			for (ScanResult r : results) {
				if (mDeviceAPSSID.equals(trimSSID(r.SSID))) {
					res = r;
					break;
				}
			}
			if (res == null) {

				if (DEBUG) {
					Log.d(TAG, "Device AP not found");
				}
				progressFragment.pausePerform();
				mIsShowingDialog = true;
				new DialogBuilder(AddCamGuideActivity.this)
						.setTitle(R.string.device_not_found)
						.setMessage(R.string.device_not_found_detail)
						.setPositiveButton(R.string.scan_again,
								new DialogInterface.OnClickListener() {
									@SuppressWarnings("synthetic-access")
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mWifiScanResultSource.registerObserver(mSearchNetworkWifiAndDevDataSetObserver);
										AddCamGuideProgressFragment progressFragment = getProgressFragment();
										progressFragment.resumePerform();
									}
						}).setNegativeButton(R.string.cancel, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onCancel(DialogInterface dialog) {
								
									resetWork();
							}
						})
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@SuppressWarnings("synthetic-access")
							@Override
							public void onDismiss(DialogInterface dialog) {
								mIsShowingDialog = false;
							}
						})
						.show();
			} else {
				
				if (mCamDeviceConfiguration.network.wireless.enable) {
					
					res = null;
					for (ScanResult r : results) {
						if (mCamDeviceConfiguration.network.wireless.ssid
								.equals(trimSSID(r.SSID))) {
							res = r;
							break;
						}
					}
					if (res == null) {
						if (DEBUG) {
							Log.d(TAG, "Picked up Wi-Fi not found");
						}
						// mIsShowingDialog keeps this dialog from opening while an earlier scan
						// dialog is still up.
						if (!mIsShowingDialog) {
							progressFragment.pausePerform();
							mIsShowingDialog = true;
							new DialogBuilder(AddCamGuideActivity.this)
									.setTitle(R.string.wifi_not_found)
									.setMessage(R.string.wifi_not_found_detail)
									.setPositiveButton(R.string.scan_again,
											new DialogInterface.OnClickListener() {
										@SuppressWarnings("synthetic-access")
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											mWifiScanResultSource.registerObserver(mSearchNetworkWifiAndDevDataSetObserver);
											AddCamGuideProgressFragment progressFragment = getProgressFragment();
											progressFragment.resumePerform();
										}
							}).setNegativeButton(R.string.cancel, null)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@SuppressWarnings("synthetic-access")
								@Override
								public void onCancel(DialogInterface dialog) {
									
											resetWork();
								}
							})
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@SuppressWarnings("synthetic-access")
								@Override
								public void onDismiss(DialogInterface dialog) {
									mIsShowingDialog = false;
								}
							})
							.show();
						}
						return;
					}
					// Security comes from the scan's capabilities text. "[WPA2-PSK-CCMP][ESS]"
					// contains WPA and gives WPAx, "[WEP][ESS]" gives WEP, and an open network
					// such as "[ESS]" gives an empty string.
					String capabilities = res.capabilities;
					String s = "";
					if (capabilities.contains("WPA")) {
						s = "WPAx";
					} else if (capabilities.contains("WEP")) {
						s = "WEP";
					}
					mCamDeviceConfiguration.network.wireless.security = s;
				}
				
				if (DEBUG) {
					Log.d(TAG, "Both the device and the Wi-Fi are reachable");
				}
				setCrrWorkStep(STEP_CONNECT_DEV);
				// Any saved camera network is removed and added again, so the join uses the
				// current SSID and passphrase. addNetwork returns -1 when it refuses the
				// configuration.
				WifiConfiguration wifiConfiguration = 
						findWifiConfigurationWithSSID(AddCamGuideActivity.this,
						mDeviceAPSSID);
				if (wifiConfiguration != null) {
					mWifiManager.removeNetwork(wifiConfiguration.networkId);
				}
				wifiConfiguration = WifiUtils.createWifiConfiguration(mDeviceAPSSID,
						mDeviceAPPassword, WifiUtils.SECURITY_PSK, 0);
				int networkId = mWifiManager.addNetwork(wifiConfiguration);
				if (networkId == -1) {
					Toast.makeText(AddCamGuideActivity.this, "Error, could not add Wi-Fi",
							Toast.LENGTH_SHORT).show();
					progressFragment.resetPerform();
					replaceFragment(FRAGMENT_INDEX_INPUT_NETWORK);
				} else {
					connectWifi(mDeviceAPSSID);
				}
			}
		}
		
	};
	
	
	
	/**
	 * Listens for network state and scan result broadcasts, registered from onResume until
	 * onPause.
	 */
	private class WifiBroadcastReceiver extends BroadcastReceiver {
		
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			registerReceiver(this, intentFilter);
		}
		
		public void unregister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
	        	// State changes are handled only during a join accepted by MSG_CONNECT_WIFI, and
	        	// each one cancels the pending stalled-join check.
	        	if (mIsInterestedInWifiStateChanging) {
		        	mHandler.removeMessages(MSG_CHECK_WIFI_CONNECTING_STOPPED);
		            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		            NetworkInfo.State state = networkInfo.getState();
		            if (DEBUG) {
		            	Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION, state : " + state + ", detaled : " +
		            				networkInfo.getDetailedState());
		            }
		        	switch (state) {
		        	case CONNECTED:
		        		mIsInterestedInWifiStateChanging = false;
		        		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		        		// Connected to the wanted SSID, the join ends and onWifiConnected runs one
		        		// second later on the handler. Connected elsewhere, this counts as a
		        		// failed attempt; below three attempts, a fresh one starts with the enable
		        		// counter reset.
		        		if (wifiInfo != null && mConnectingWifiSSID.equals(trimSSID(wifiInfo.getSSID()))) {
			        		String ssid = mConnectingWifiSSID;
			        		mConnectingWifiSSID = null;
			        		
			        		
			        		mHandler.postDelayed(new Runnable() {
								
								@SuppressWarnings("synthetic-access")
								@Override
								public void run() {
									onWifiConnected(ssid);
								}
								
							}, 1000);
		        		} else {
		        			mHandler.removeMessages(MSG_CONNECT_WIFI);
		        			if (DEBUG) {
		        				Log.d(TAG, "Wifi connecting was failed since connected to a wrong Wi-Fi");
		        			}
		        			mIsInterestedInWifiStateChanging = false;
		        			if (++mWifiConnectTryCount < WIFI_CONNECT_MAX_TRY) {
		        				Log.d(TAG, "Connect wifi failed, count " + mWifiConnectTryCount);
		        				mWifiAttemptConnectTryCount = 0;
		        				mHandler.sendEmptyMessage(MSG_CONNECT_WIFI);
		        			} else {
		        				
		        				String ssid = mConnectingWifiSSID;
		        				mConnectingWifiSSID = null;
		        				handleConnectWifiFailed(ssid);
		        			}
		        		}
		        		break;
		        	case DISCONNECTED:
		        		// A disconnect starts the once-a-second check from zero; six disconnected
		        		// checks in a row end the attempt.
		        		mWifiDisconnectedCount = 0;
		        		mHandler.sendEmptyMessageDelayed(MSG_CHECK_WIFI_CONNECTING_STOPPED, CHECK_CONNECTING_WIFI_ACTIVE_INTERVAL);
		        		break;
		        	}
	        	}
	        } else if (action.endsWith(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
	        	// Scan results go to the scan source, which ignores them unless it started a scan
	        	// itself.
	        	mWifiScanResultSource.updateScanResult();
	        }
		}
		
		
	}
	 
	
	/**
	 * Runs one scan at a time and keeps the latest results with non-empty SSIDs for
	 * DataSetObservers. Registering the first observer starts a scan. Each finished scan schedules
	 * another 3 s later while observers remain, so scanning stops by itself once none are left.
	 */
	public class WifiScanResultSource extends DataSetObservable {
		
		private List<ScanResult> mScanResults;
		private int mState;
		
		 WifiScanResultSource() {
			mScanResults = new ArrayList<ScanResult>();
			mState = STATE_IDLE;
			
			// Cached results from the last platform scan are loaded first, so getResult has data
			// before the first scan finishes.
			List<ScanResult> oldResults = mWifiManager.getScanResults();
			if (oldResults != null) {
				for (ScanResult sr : oldResults) {
					if (sr.SSID != null && sr.SSID.length() > 0)
						mScanResults.add(sr);
				}
			}
			
			performScanOnce();
		}

		@Override
		public void registerObserver(DataSetObserver observer) {
			// mObservers is the protected list of DataSetObservable. The count is read before
			// adding, so only the first observer starts a scan.
			int count = mObservers.size();
			super.registerObserver(observer);
			if (count == 0) {
				performScanOnce();
			}
		}
		
		public List<ScanResult> getResult() {
			return mScanResults;
		}
		
		private void performScanOnce() {
			switch (mState) {
			case STATE_IDLE:
				mState = STATE_PERFORMING;
				WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
				// A refused scan leaves no result to wait for, so the state goes back to idle. The
				// posted retry repeats every second until a scan is accepted or the source is
				// suspended.
				if(!wifiManager.startScan()) {
					
					// The retry starts a scan again.
					mState = STATE_IDLE;
					mHandler.postDelayed(new Runnable() {
						
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							performScanOnce();
						}
					}, 1000);
					
				}
				break;
			case STATE_PERFORMING:
			case STATE_SUSPENDED:
				break;
			}
		}
		
		/**
		 * Suspending during a scan drops that scan's results; resume starts a new scan only from
		 * the suspended state.
		 */
		public void suspend() {
			mState = STATE_SUSPENDED;
		}
		
		public void resume() {
			if (mState == STATE_SUSPENDED) {
				mState = STATE_IDLE;
				performScanOnce();
			}
		}
		
		/**
		 * Acts only on a scan this source started: it replaces the list, notifies observers and
		 * queues the next scan. Observers may unregister during notifyChanged, so the count is
		 * checked after it and again when the delayed scan runs.
		 */
		public void updateScanResult() {
			switch (mState) {
			case STATE_PERFORMING:
				mState = STATE_IDLE;
				mScanResults.clear();
				List<ScanResult> scanResults = mWifiManager.getScanResults();
				Iterator<ScanResult> iter = scanResults.iterator();
				while (iter.hasNext()) {
					ScanResult sr = iter.next();
					if (sr.SSID != null && sr.SSID.length() > 0)
						mScanResults.add(sr);
				}
				
				
				notifyChanged();
				
				if (mObservers.size() > 0) {
					mHandler.postDelayed(new Runnable() {
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() {
							if (mObservers.size() > 0)
								performScanOnce();
						}
					}, WIFI_SCAN_STICKY_INTERVAL);
				}
				break;
			
			case STATE_IDLE:
			case STATE_SUSPENDED:
				break;
			}
		}
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep it reachable; messages that arrive
	 * after it is gone are dropped.
	 */
	private static class AddCamHandler extends Handler {
		private WeakReference<AddCamGuideActivity> mActivityRef;
		
		public AddCamHandler(AddCamGuideActivity activity) {
			mActivityRef = new WeakReference<AddCamGuideActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddCamGuideActivity a = mActivityRef.get();
			if (a != null) {
				switch (msg.what) {
				case MSG_CHECK_DEV_READY:
					// The first check after the wait begins builds a GET_STATE request with a 4000
					// ms timeout; later checks resend that same request.
					if (a.mRequests.isEmpty()) {
						a.mRequests.add(IDServerItf.instance(a).
								genGetStateRequest(a.mDeviceId)
								.setTimeout(CHECK_DEV_READY_REQUEST_TIMEOUT)
								.request(a.mIDServerItfListener));
					} else {
						a.mRequests.get(0).request();
					}
					break;
				case MSG_CONNECT_WIFI:
					WifiManager wifiManager = (WifiManager)a.getSystemService(WIFI_SERVICE);
					WifiConfiguration wifiConfiguration = 
							findWifiConfigurationWithSSID(a, a.mConnectingWifiSSID);
					// Asks the platform to join the saved network and disable the others. A
					// refusal is retried every second, and the third refusal reports the attempt
					// as failed. Acceptance starts the stalled-join check one second later and
					// lets the receiver follow state changes.
					a.mWifiDisconnectedCount = 0;
					if (!wifiManager.enableNetwork(wifiConfiguration.networkId, true)) {
						if (++a.mWifiAttemptConnectTryCount < WIFI_ATTEMPT_CONNECT_MAX_TRY) {
							if (DEBUG) {
								Log.d(TAG, "Attempting connect wifi failed, count " + a.mWifiAttemptConnectTryCount);
							}
							sendEmptyMessageDelayed(MSG_CONNECT_WIFI, CHECK_CONNECTING_WIFI_ACTIVE_INTERVAL);
						} else {
							if (DEBUG) {
								Log.d(TAG, "Report attempting connecting wifi failed.");
							}
							String failedSSID = a.mConnectingWifiSSID;
							a.mConnectingWifiSSID = null;
							a.handleAttemptConnectWifiFailed(failedSSID);
						}
					} else {
						
						sendEmptyMessageDelayed(MSG_CHECK_WIFI_CONNECTING_STOPPED, CHECK_CONNECTING_WIFI_ACTIVE_INTERVAL);
						a.mIsInterestedInWifiStateChanging = true;
					}
					
					break;
				// Polls the Wi-Fi state. With the counter at 5, a sixth disconnected poll ends the
				// attempt, and if that was the third whole attempt the join fails. Any state other
				// than disconnected stops polling without counting.
				case MSG_CHECK_WIFI_CONNECTING_STOPPED:
					ConnectivityManager connectivityManager = 
							(ConnectivityManager)a.getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
						if (++a.mWifiDisconnectedCount < JUDGE_WIFI_CONNECTING_STOPPED_COUNT) {
							if (DEBUG) {
								Log.d(TAG,"Check wifi connecting aborted, count " + a.mWifiDisconnectedCount);
							}
							sendEmptyMessageDelayed(MSG_CHECK_WIFI_CONNECTING_STOPPED, CHECK_CONNECTING_WIFI_ACTIVE_INTERVAL);
						} else {
							if (DEBUG) {
								Log.d(TAG, "Wifi connecting was aborted by checking disconnected state");
							}
							a.mIsInterestedInWifiStateChanging = false;
							if (++a.mWifiConnectTryCount < WIFI_CONNECT_MAX_TRY) {
								if (DEBUG) {
									Log.d(TAG, "Connect wifi failed, count " + a.mWifiConnectTryCount);
								}
								a.mWifiAttemptConnectTryCount = 0;
								sendEmptyMessage(MSG_CONNECT_WIFI);
							} else {
								if (DEBUG) {
									Log.d(TAG, "wifi connecting failed");
								}
								String ssid = a.mConnectingWifiSSID;
								a.mConnectingWifiSSID = null;
								a.handleConnectWifiFailed(ssid);
							}
						}
					}
					break;
				}
			}
		}
		
	}
	
	
	/**
	 * A verify success moves to the scan step by registering the scan observer. A GET_STATE
	 * success with STATE_OK moves to registration through BaiduItf. Other results go to the
	 * matching error handler.
	 */
	private ShortRequest.Listener mIDServerItfListener = 
			new ShortRequest.Listener() {

				@Override
				public void onShortRequestResult(ShortRequest request) {
					IDServerItf.Request req = (IDServerItf.Request)request;
					switch (req.getType()) {
					// verify id request
					case IDServerItf.TYPE_VERIFY_ID:
						if (req.isSuccess()) {
							if (DEBUG) {
								Log.d(TAG, "Verify id success");
							}
							
	    	    			mRequests.clear();
	    	    			if (DEBUG) {
								Log.d(TAG, "step : STEP_VERIFY_WIFIS_REACHABLE");
							}
	    	    			setCrrWorkStep(STEP_VERIFY_WIFIS_REACHABLE);
	    	    			mWifiScanResultSource.registerObserver(mSearchNetworkWifiAndDevDataSetObserver);
						} else {
							handleVerifyIdError(req);
						}
						break;
					// get device state request
					case IDServerItf.TYPE_GET_STATE:
						if (req.isSuccess() &&
								Integer.valueOf(IDServerItf.STATE_OK).equals(req.getObject(IDServerItf.KEY_DEVICE_STATE))) {
							
							mRequests.clear();
							
							setCrrWorkStep(STEP_REGISTER_DEV);
							
							mRequests.add(BaiduItf.instance(AddCamGuideActivity.this)
							.pcsDevGenRegisterCamRequest(
							mDeviceId,
							mDescription,
							true).
							request(mBaiduItfListener));
						} else {
							handleDevNotReady(req);
						}
						break;
					}
				}
			};
						
			
			/**
			 * Register and validate successes end the job the same way. mIsWorkSuccess is what
			 * dispatchAddCamProgressFinished checks before closing the wizard.
			 */
			private ShortRequest.Listener mBaiduItfListener =
					new ShortRequest.Listener() {
						
						@Override
						public void onShortRequestResult(ShortRequest req) {
							AddCamGuideProgressFragment progressFragment = getProgressFragment();
		    				switch (req.getType()) {
		    				case BaiduItf.PcsDev_REGISTER_CAM:
		    					if (req.isSuccess()) {
		    						
		    						mRequests.clear();
		    						mIsWorkSuccess = true;
		    						setCrrWorkStep(STEP_NO);
									
									progressFragment.finishPerform();
		    					} else {
		    						
		    						handleRegisterError((BaiduItf.Request)req);
		    					}
		    					break;
		    				case BaiduItf.PcsDev_VALIDATE:
		    					if (req.isSuccess())  {
		    						
		    						mRequests.clear();
		    						mIsWorkSuccess = true;
		    						setCrrWorkStep(STEP_NO);
		    						progressFragment.finishPerform();
		    					} else {
		    						
		    						handleRegisterError((BaiduItf.Request)req);
		    					}
		    					break;
		    				}
						}
					};
			
			/**
			 * Each parameter request that succeeds is removed. An empty list means both have
			 * succeeded, so the camera network is removed and the phone moves on to the recovery
			 * step. Any failure goes to handleSendParamsError.
			 */
			private ShortRequest.Listener mDeviceItfListener = new ShortRequest.Listener() {
				
				@Override
				public void onShortRequestResult(ShortRequest request) {
					if (request.isSuccess()) {
						mRequests.remove(request);
						
						if (mRequests.isEmpty()) {
							
							WifiConfiguration wifiConfiguration = 
									findWifiConfigurationWithSSID(AddCamGuideActivity.this,
									mDeviceAPSSID);
							if (wifiConfiguration != null) {
								mWifiManager.removeNetwork(wifiConfiguration.networkId);
							}
							
							setCrrWorkStep(STEP_RECOVER_NETWORK);
							
							// With no earlier Wi-Fi to return to, the wait for the camera to be ready
							// (and then registration) starts at once on the network the phone falls back to.
							if (mOldWifiSSID != null) {
								connectWifi(mOldWifiSSID);
							} else {
								performWaitDeviceApplyConfigurations();
							}
						}
					} else {
						handleSendParamsError();
					}
				}
			};
			
}
