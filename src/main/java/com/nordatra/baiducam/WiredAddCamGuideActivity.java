/*
 * Runs a four-page wizard for adding a wired camera: pick a discovered device, edit a description,
 * edit network settings, then a progress page, each swapped into one content panel by index. The
 * back and forward buttons go through dispatchNavigate, which copies the current page's input into
 * activity fields before the next page replaces it. Once dispatchAddCamProgressBegin is called,
 * the activity registers the device with the remote service. If the device already exists it
 * validates it instead, and after either succeeds it sends the local configure request. Results
 * reach two listeners, which drive the progress page. All requests join mRequestGroup, which
 * onPause cancels, and the multicast lock is held only between onResume and onPause.
 */
package com.nordatra.baiducam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.CamDeviceConfiguration;
import com.nordatra.baiducam.itf.LocalItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;
import com.nordatra.baiducam.widget.DialogBuilder;

public class WiredAddCamGuideActivity extends ActionBarActivity implements View.OnClickListener {
	
	private static final String TAG = WiredAddCamGuideActivity.class.getSimpleName();
	private static final boolean DEBUG = true;
	/**
	 * Direction codes for dispatchNavigate; any other value makes it return without changing
	 * anything.
	 */
	static final int NAVIGATE_BACK = 1;
	static final int NAVIGATE_FORWARD = 2;
	/**
	 * Work steps reported to the progress page by setCrrWorkStep; STEP_NO serves both before the
	 * work starts and after configuring succeeds.
	 */
	static final int STEP_NO = 0;
	static final int STEP_REGISTER = 1;
	static final int STEP_CONFIGURE = 2;
	/**
	 * These bounds only decide which nav button is hidden; dispatchNavigate itself does not clamp
	 * the index to them.
	 */
	private static final int MINIMUM_FRAGMENT_INDEX = 0;
	private static final int MAXIMUM_FRAGMENT_INDEX = 3;
	/**
	 * Set in onCreate so the first replaceFragment call always differs from the current index and
	 * actually installs a page.
	 */
	private static final int INVALID_FRAGMENT_INDEX = -1;
	private static final int FRAGMENT_INDEX_INPUT_DEVICE_ID = 0;
	private static final int FRAGMENT_INDEX_INPUT_DESCRIPTION = 1;
	private static final int FRAGMENT_INDEX_INPUT_NETWORK = 2;
	private static final int FRAGMENT_INDEX_PROGRESS = 3;
	private static final String MULTICAST_LOCK_TAG = "WiredAddCamGuideActivity#MULTICAST_LOCK";
	static final int EXPECTED_REGISTER_CONSUME = 5000;
	static final int MAX_EXPECTED_REMAINS = 5000;
	static final int EXPECTED_CONFIGURE_CONSUME = 4000;
	/**
	 * 5000 + 4000 = 9000 ms.
	 */
	static final int FULLY_EXPECTED_CONSUME = EXPECTED_REGISTER_CONSUME + EXPECTED_CONFIGURE_CONSUME;
	/**
	 * One handler shared by every instance and handed to fragments by getHandler; runnables posted
	 * on it check mHasResumed or isResumed, because they can run after the page has paused.
	 */
	static private Handler sHandler = new Handler();
	/**
	 * Every register, validate, unregister and configure request joins this group, so onPause can
	 * cancel them all in one call.
	 */
	private ShortRequestGroup mRequestGroup = new ShortRequestGroup();
	private Button mBackButton ;
	private Button mForwardButton;
	/**
	 * Wanted enabled states, kept apart from the buttons so fragments can set them at any time and
	 * onCreate can apply them.
	 */
	private boolean mIsBackEnable = true;
	private boolean mIsForwardEnable = true;
	private int mCurrentFragmentIndex;
	private LocalItf.CamLocalInfo mCamLocalInfo;
	private String mDescription;
	private CamDeviceConfiguration mCamDeviceConfiguration;
	/**
	 * mHasCreated limits button updates to the span between onCreate and onDestroy; mHasResumed
	 * stops the delayed start from running after a pause.
	 */
	private boolean mHasCreated;
	private boolean mHasResumed;
	private WifiManager.MulticastLock mMulticastLock;
	/**
	 * Last step sent to the progress page; setCrrWorkStep notifies only when this changes.
	 */
	private int mCrrWorkStep = STEP_NO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHasCreated = true;
		setContentView(R.layout.activity_wired_add_cam_guide);
		
		mCurrentFragmentIndex = INVALID_FRAGMENT_INDEX;
		
		mBackButton = (Button) findViewById(R.id.button_back);
		mForwardButton = (Button) findViewById(R.id.button_forward);
		mBackButton.setEnabled(mIsBackEnable);
		mBackButton.setOnClickListener(this);
		mForwardButton.setEnabled(mIsForwardEnable);
		mForwardButton.setOnClickListener(this);
		
		mCamDeviceConfiguration = new CamDeviceConfiguration(this);
		// The description starts as the R.string.page_my_cams text and is replaced by the
		// description page's text when the user leaves that page.
		mDescription = getString(R.string.page_my_cams);
		WifiManager  wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Created once here, acquired in onResume and released in onPause; Android filters
		// multicast packets on Wi-Fi unless such a lock is held.
		mMulticastLock = wifiManager.createMulticastLock(MULTICAST_LOCK_TAG);
		
		replaceFragment(FRAGMENT_INDEX_INPUT_DEVICE_ID);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHasResumed = true;
		mMulticastLock.acquire();
	}

	@Override
	protected void onPause() {
		mHasResumed = false;
		// Pending requests are cancelled on pause, and nothing here restarts them on resume.
		mRequestGroup.cancel();
		mMulticastLock.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHasCreated = false;
		super.onDestroy();
	}
	
	/**
	 * Builds the page for index, passes it the stored values as arguments, and fades it into
	 * content_panel; the same index does nothing. An index outside 0..3, e.g. 4 from going forward
	 * on the progress page, throws IllegalArgumentException before any state changes, which is why
	 * the end buttons are hidden.
	 */
	private void replaceFragment(final int index) {
		if (mCurrentFragmentIndex != index) {
			Fragment fragment;
			Bundle args = new Bundle();
			switch (index) {
			case FRAGMENT_INDEX_INPUT_DEVICE_ID:
				fragment = new WiredAddCamGuideDeviceIdFragment();
				fragment.setArguments(args);
				break;
			case FRAGMENT_INDEX_INPUT_DESCRIPTION:
				fragment = new WiredAddCamGuideDescriptionFragment();
				args.putString(WiredAddCamGuideDescriptionFragment.KEY_DESCRIPTION, mDescription);
				fragment.setArguments(args);
				break;
			case FRAGMENT_INDEX_INPUT_NETWORK:
				fragment = new WiredAddCamGuideNetworkFragment();
				// A fresh bundle replaces the one made above, so this page gets only the network
				// parcelable.
				args = new Bundle();
				args.putParcelable(WiredAddCamGuideNetworkFragment.KEY_NETWORK_CONFIGURATION,
						mCamDeviceConfiguration.network);
				fragment.setArguments(args);
				break;
			case FRAGMENT_INDEX_PROGRESS:
				// The progress page gets no arguments.
				fragment = new WiredAddCamGuideProgressFragment();
				break;
			default:
				throw new IllegalArgumentException();
			}
			
			mCurrentFragmentIndex = index;
			// Index 0 hides back and index 3 hides forward, while pages 1 and 2 show both buttons.
			mBackButton.setVisibility(
					mCurrentFragmentIndex == MINIMUM_FRAGMENT_INDEX ? View.INVISIBLE : View.VISIBLE);
			mForwardButton.setVisibility(
					mCurrentFragmentIndex == MAXIMUM_FRAGMENT_INDEX ? View.INVISIBLE : View.VISIBLE);
			FragmentManager fragmentManager = getSupportFragmentManager();
			// commit is asynchronous, so the new page is not yet in content_panel on return;
			// beginWork flushes it with executePendingTransactions.
			fragmentManager.beginTransaction().setTransition(
					FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_panel, fragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			dispatchNavigate(NAVIGATE_BACK);
			break;
		case R.id.button_forward:
			dispatchNavigate(NAVIGATE_FORWARD);
			break;
		default:
			break;
		}
	}
	
	Handler getHandler() {
		return sHandler;
	}
	
	/**
	 * Skips calls that change nothing; the cached value is always stored, but the button is
	 * touched only while mHasCreated is true.
	 */
	void setBackEnable(boolean isEnable) {
		if(isEnable != mIsBackEnable) {
			mIsBackEnable = isEnable;
			if(mHasCreated) {
				mBackButton.setEnabled(mIsBackEnable);
			}
		}
	}
	
	void setForwardEnable(boolean isEnable) {
		if(isEnable != mIsForwardEnable) {
			mIsForwardEnable = isEnable;
			if(mHasCreated) {
				mForwardButton.setEnabled(mIsForwardEnable);
			}
		}
	}

	/**
	 * Saves the current page's input into activity state and then moves one page. For example,
	 * pressing back on page 1 stores the typed description in mDescription and rebuilds page 0.
	 * Going back from page 0 or forward from page 3 would produce -1 or 4, which replaceFragment
	 * rejects.
	 */
	void dispatchNavigate(int direction) {
		final int nextFragmentIndex;
		if (NAVIGATE_BACK == direction) {
			nextFragmentIndex = mCurrentFragmentIndex - 1;
		}
		else if (NAVIGATE_FORWARD == direction) {
			nextFragmentIndex = mCurrentFragmentIndex + 1;
		}
		else {
			return ;
		}
		
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_panel);
		switch (mCurrentFragmentIndex) {
		case FRAGMENT_INDEX_INPUT_DEVICE_ID:
			// The device page disables forward and navigates itself on a row click after storing
			// that row, so this normally yields the clicked device.
			mCamLocalInfo = ((WiredAddCamGuideDeviceIdFragment) fragment).getDevice();
			break;
		case FRAGMENT_INDEX_INPUT_DESCRIPTION:
			mDescription = ((WiredAddCamGuideDescriptionFragment) fragment).getDescription();
			break;
		case FRAGMENT_INDEX_INPUT_NETWORK:
			WiredAddCamGuideNetworkFragment frg = (WiredAddCamGuideNetworkFragment) fragment;
			// The network page gathers its own input through collectParameters; no value is read
			// back here.
			frg.collectParameters();
			break;
		}
		replaceFragment(nextFragmentIndex);
	}

	/**
	 * Starts the work 500 ms later, and only if the activity is still resumed at that moment;
	 * otherwise nothing starts.
	 */
	void dispatchAddCamProgressBegin() {
		sHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mHasResumed) {
					beginWork();
				}
			}
		}, 500);
	}

	void dispatchAddCamProgressFinished() {
		Toast.makeText(this, R.string.add_cam_success, Toast.LENGTH_SHORT).show();
		// Tells the caller the camera was added before closing.
		this.setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Assumes the progress page is what content_panel holds; any other page there makes this cast
	 * throw ClassCastException.
	 */
	private WiredAddCamGuideProgressFragment getProgressFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_panel);
		return (WiredAddCamGuideProgressFragment) fragment;
	}
	
	private void setCrrWorkStep(int step) {
		if (mCrrWorkStep != step) {
			mCrrWorkStep = step;
			getProgressFragment().dispatchOnWorkStepChanged(mCrrWorkStep);
		}
	}
	
	private void beginWork() {
		Log.d(TAG, "Begin work ...");
		
		// Applies the replace committed by replaceFragment now, so the getProgressFragment call
		// inside setCrrWorkStep finds the progress page rather than the previous one.
		getSupportFragmentManager().executePendingTransactions();
		setCrrWorkStep(STEP_REGISTER);
		// The result arrives in mBaiduItfListener, and the request joins the group so a pause
		// cancels it.
		BaiduItf.instance(this).pcsDevGenRegisterCamRequest(
				mCamLocalInfo.deviceId, mDescription, true).addToGroup(mRequestGroup).request(mBaiduItfListener);
	}
	
	/**
	 * Resets the progress page and clears the step while that page is still present, then returns
	 * the wizard to the network page.
	 */
	private void resetWork() {
		getProgressFragment().resetPerform();
		setCrrWorkStep(STEP_NO);
		replaceFragment(FRAGMENT_INDEX_INPUT_NETWORK);
	}
	
	/**
	 * Picks a response by error. An unreached service is retried, then a retry dialog is shown. A
	 * register that finds the device existing switches to validation. A validate refused for
	 * permission, or any other error, shows a dialog whose dismissal resets and finishes the
	 * activity.
	 */
	private void handleRegisterError(final BaiduItf.Request req) {
		final WiredAddCamGuideProgressFragment fragment = getProgressFragment();
		// -1: the request timed out
		if (req.getError() == BaiduItf.ERROR_UNREACHED) {
			// A failed count of 0 or 1 resends the same request silently; from 2 on, the user is
			// asked, and pausing the progress page keeps it from running on meanwhile.
			if (req.getFailedCount() < 2) {
				req.request();
			}
			else {
				fragment.pausePerform();
				new DialogBuilder(this)
						.setTitle(R.string.error)
						.setMessage(R.string.connection_failed_query_retry)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getProgressFragment().resumePerform();
								req.request();
							}
						}).setNegativeButton(R.string.cancel, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								resetWork();
							}
						})
						.show();
			}
			return;
		}
		// register request failed because the device still has to be validated
		if (req.getType() == BaiduItf.PcsDev_REGISTER_CAM
				&& req.getError() == BaiduItf.ERROR_DEV_EXIST) {
			// The validate result comes back through mBaiduItfListener, where success goes on to
			// configuring just as a successful register does.
			BaiduItf.instance(WiredAddCamGuideActivity.this)
					.pcsDevGenValidateRequest(mCamLocalInfo.deviceId)
					.addToGroup(mRequestGroup).request(mBaiduItfListener);
		}
		// validate request failed
		else if (req.getType() == BaiduItf.PcsDev_VALIDATE
				&& req.getError() == BaiduItf.ERROR_DEV_PERMISSION) {
			fragment.pausePerform();
			new DialogBuilder(WiredAddCamGuideActivity.this)
					.setTitle(R.string.error)
					.setMessage(getResources().getString(R.string.validate_dev_failed))
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Reset runs before finish so the progress page is rewound while still
							// attached.
							resetWork();
							finish();
						}
					}).show();
		}
		else {
			fragment.pausePerform();
			// The message is the register_cam_failed text followed by "Error " and the numeric
			// error code.
			new DialogBuilder(WiredAddCamGuideActivity.this)
			.setTitle(R.string.error)
			.setMessage(new StringBuilder(getResources().getString(R.string.register_cam_failed))
					.append("Error ").append(req.getError()).toString())
			.setPositiveButton(R.string.confirm, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					resetWork();
					finish();
				}
			}).show();
		}
	}
	
	/**
	 * Shows a non-cancelable dialog and asks the service to unregister the device; the unregister
	 * result then resets and finishes the activity.
	 */
	private void unregisterCamAfterError() {
		Dialog canceling = new DialogBuilder(this).setMessage(R.string.canceling).create();
		canceling.setCancelable(false);
		canceling.show();
		
		BaiduItf.instance(WiredAddCamGuideActivity.this)
		.pcsDevGenUnregisterCamRequest(mCamLocalInfo.deviceId)
		.addToGroup(mRequestGroup).request(mBaiduItfListener);
	}
	
	/**
	 * Routes remote-service results by request type; validate and register success lead to the
	 * same configure request built from mCamLocalInfo and mCamDeviceConfiguration.
	 */
	private ShortRequest.Listener mBaiduItfListener = new ShortRequest.Listener() {
		
		@Override
		public void onShortRequestResult(ShortRequest shortRequest) {
			final BaiduItf.Request req = (BaiduItf.Request) shortRequest;
			switch (req.getType()) {
			case BaiduItf.PcsDev_VALIDATE: // validate device
				if (req.isSuccess()) {
					setCrrWorkStep(STEP_CONFIGURE);
					LocalItf.instance().genConfigureDeviceRequest(
							mCamLocalInfo, mCamDeviceConfiguration
							).addToGroup(mRequestGroup).request(mLocalItfListener);
				}
				else {
					handleRegisterError(req);
				}
				break;
			case BaiduItf.PcsDev_REGISTER_CAM: // register device
				if (req.isSuccess()) {
					setCrrWorkStep(STEP_CONFIGURE);
					LocalItf.instance().genConfigureDeviceRequest(
							mCamLocalInfo, mCamDeviceConfiguration
							).addToGroup(mRequestGroup).request(mLocalItfListener);
				}
				else {
					handleRegisterError(req);
				}
				break;
			// Handled the same whether unregistering succeeded or failed: rewind the wizard and
			// close.
			case BaiduItf.PcsDev_UNREGISTER_CAM: // unregister device
				resetWork();
				WiredAddCamGuideActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Handles the local configure result: success finishes the progress page, failure pauses it
	 * and offers a retry.
	 */
	private ShortRequest.Listener mLocalItfListener = new ShortRequest.Listener() {
		
		@Override
		public void onShortRequestResult(ShortRequest request) {
			final ShortRequest req = request;
			switch (req.getType()) {
			case LocalItf.TYPE_CONFIGURE: // configure device
				if (req.isSuccess()) {
					setCrrWorkStep(STEP_NO);
					getProgressFragment().finishPerform();
				}
				else {
					getProgressFragment().pausePerform();
					new DialogBuilder(WiredAddCamGuideActivity.this)
						.setTitle(R.string.connection_failed)
						.setMessage(R.string.send_dev_params_failed)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								getProgressFragment().resumePerform();
								// The same request object is added to the group again and resent
								// to this listener.
								req.addToGroup(mRequestGroup).request(mLocalItfListener);
							}
						}).setNegativeButton(R.string.cancel, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling instead of retrying undoes the registration that
								// already succeeded.
								unregisterCamAfterError();
							}
						}).show();
				}
				break;
			default:
				break;
			}
		}
	};
}
