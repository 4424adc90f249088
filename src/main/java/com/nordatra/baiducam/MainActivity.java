/*
 * Holds the launch screen until two steps are done: a minimum one-second display and a usable
 * access token, got by checking the stored one, refreshing it, or running the OAuth code flow in
 * the WebView. Each step's bit is set in mPendingPrepares while it is awaited and moved to
 * mPrepared when it is done, and every result goes through updatePrepares. Once nothing is
 * pending, updatePrepares either opens ContentActivity and finishes, or offers a retry or network
 * dialog. On first launch a picture pager is shown, and preparation is held back by mIsWaitUser
 * until the user swipes to its last, blank page.
 */
package com.nordatra.baiducam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.android.pushservice.PushManager;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.BaiduUser;
import com.nordatra.baiducam.itf.IDServerItf;
import com.nordatra.baiducam.itf.OAuthItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;
import com.nordatra.baiducam.itf.Token;
import com.nordatra.baiducam.utils.NetworkUtils;
import com.nordatra.baiducam.version.VersionService;
import com.nordatra.baiducam.widget.DialogBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private static final String HTTP_SCHEME = "http://";
	private static final String HTTPS_SCHEME = "https://";
	/**
	 * Preference flag. A missing value means first launch. It is written as true once the user
	 * settles on the pager's blank last page.
	 */
	private static final String KEY_OLD = "AnOldApplication";
	private static final String AUTHORIZE_URL = "https://openapi.baidu.com/oauth/2.0/authorize";
	/**
	 * Joined with a space and URL-encoded into the scope parameter, giving "basic+netdisk".
	 */
	private static final String[] sScopes = {
		"basic",
		"netdisk",
	};
	private static final int PREPARED_BAIDU_ITF = 0x1;
	private static final int PREPARED_BIND_PUSH = 0x2;
	private static final int PREPARED_MIN_PRESENT = 0x4;
	/**
	 * Equals 0x5: the token is ready and the minimum time has passed. Bit 0x2 is not part of it.
	 */
	private static final int ALL_PREPARED = PREPARED_BAIDU_ITF | PREPARED_MIN_PRESENT;
	
	/**
	 * Milliseconds before mPresentTimeRunnable marks the minimum display time as elapsed.
	 */
	private static final long MIN_PRESENT_DURATION = 1000;
	/**
	 * Milliseconds the authorize page may take to load before TheWebViewClient.run treats it as
	 * failed.
	 */
	private static final long MAX_LOAD_WAIT = 8000;

	private ShortRequestGroup mShortRequestGroup;
	/**
	 * Bits of finished steps. A bit that is set in either mask keeps preparePerform from starting
	 * that step again.
	 */
	private int mPrepared;
	private int mPendingPrepares;
	private boolean mIsNetworkOK;
	/**
	 * Set when the login page has finished loading. updatePrepares reveals the WebView once the
	 * minimum time has also passed, then clears this.
	 */
	private boolean mNeedShowPage;
	private static final boolean DEBUG = true;
	private WebView mWebView;
	private TheWebViewClient mWebViewClient;
	private ViewPager mViewPager;
	/**
	 * While true, preparePerform returns at once. It is set during the intro pager, the dialogs
	 * and the login flow.
	 */
	private boolean mIsWaitUser;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mShortRequestGroup = new ShortRequestGroup();
		mPrepared = 0;
		mPendingPrepares = 0;
		mIsWaitUser = false;
		BaiduUser.reset();
		IDServerItf.reset();
		
		// Always check latest version to prompt the user update when he starts up.
		Intent newIntent = new Intent(VersionService.ACTION_CHECK_UPDATE);
		newIntent.setComponent(new ComponentName(this, VersionService.class));
		newIntent.putExtra(VersionService.EXTRA_SHOW_NOTIFICATION, true);
		startService(newIntent);
				
		CIApplication aApp = CIApplication.instance(this);
		final SharedPreferences prefs = aApp.getUserPreferences();
        boolean isFirstUse = !prefs.getBoolean(KEY_OLD, false);
        if (isFirstUse) {
        	mIsWaitUser = true;
        	mViewPager = (ViewPager)findViewById(R.id.view_pager);
        	mViewPager.setVisibility(View.VISIBLE);
        	final PictureAdapter adapter = new PictureAdapter(this);
        	mViewPager.setAdapter(adapter);
        	final LinearLayout indicatorGroupLayout = (LinearLayout)findViewById(R.id.llayout_indicator_group);
        	indicatorGroupLayout.setVisibility(View.VISIBLE);

        	// The adapter has four pictures plus a blank page, so four dots are made and the blank
        	// page gets none.
        	final int adCount = adapter.getCount() - 1;
        	final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	for (int i = 0; i < adCount; i++) {
        		ImageView v = new ImageView(this);
        		v.setImageResource(R.drawable.page_indicator);
        		indicatorGroupLayout.addView(v, lp);
        	}
        	// The pager opens at position 0, so the first dot starts highlighted.
        	indicatorGroupLayout.getChildAt(0).setSelected(true);
        	
        	mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				int mSelected = 0;
				@Override
				public void onPageScrollStateChanged(int state) {
					// Acts only once scrolling has settled on the blank page (position 4).
					// onStart's preparePerform returned early because mIsWaitUser was true, so
					// preparation starts here instead.
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						if (mSelected == adapter.getCount() - 1) {
							prefs.edit().putBoolean(KEY_OLD, true).apply();
							mViewPager.setVisibility(View.GONE);
							indicatorGroupLayout.setVisibility(View.GONE);
							mIsWaitUser = false;
							preparePerform();
						}
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}

				@Override
				public void onPageSelected(int position) {
					// Moves the highlight only between picture pages, because position 4 has no
					// dot. For example, going from 3 to 4 and back to 3 takes the else branch both
					// times, and dot 3 stays highlighted throughout.
					if (mSelected != adapter.getCount() - 1 && position != adapter.getCount() - 1) {
						indicatorGroupLayout.getChildAt(mSelected).setSelected(false);
						mSelected = position;
						indicatorGroupLayout.getChildAt(mSelected).setSelected(true);
					} else {
						mSelected = position;
					}
				}
        	});
        }
		mWebView = (WebView)findViewById(R.id.web_view);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Kept in a field because the client is also the load-timeout Runnable, which onDestroy
		// and prepareAbort remove from sHandler.
		mWebViewClient = new TheWebViewClient();
		mWebView.setWebViewClient(mWebViewClient);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the foreground. Steps that are already pending or done are not
		// restarted.
		preparePerform();
	}
	@Override
	protected void onStop() {
		// Only the timer bits are cleared; token work in flight continues. After a return, the
		// full second starts again.
		prepareSuspend();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		mShortRequestGroup.cancel();
		// A login page still loading leaves its timeout behind.
		sHandler.removeCallbacks(mWebViewClient);
		super.onDestroy();
	}
	
	private void preparePerform() {
		if (mIsWaitUser) return;
		
		// Checked on every call. updatePrepares reads this value when the timer fires.
		mIsNetworkOK = NetworkUtils.isNetworkAvailable(this);
		
		if (DEBUG) {
			Log.d(TAG, "check network : " + mIsNetworkOK);
		}
		
		if (((mPendingPrepares & PREPARED_MIN_PRESENT) == 0)
				&& ((mPrepared & PREPARED_MIN_PRESENT) == 0)) {
			mPendingPrepares |= PREPARED_MIN_PRESENT;
			sHandler.postDelayed(mPresentTimeRunnable, MIN_PRESENT_DURATION);
		}
		
		// When offline, only the timer runs, and its expiry brings up the network dialog.
		if (mIsNetworkOK
				&& (mPendingPrepares & PREPARED_BAIDU_ITF) == 0
				&& (mPrepared & PREPARED_BAIDU_ITF) == 0) {
			BaiduItf itf = BaiduItf.instance(this);
			// With no stored interface the login page is loaded. mNeedShowPage stays false until
			// onPageFinished sets it.
			if (itf == null) {
				mPendingPrepares |= PREPARED_BAIDU_ITF;
				mNeedShowPage = false;
				loadLoginPage();
			} else {
				// Each path sets the pending bit before its request, so a repeat call cannot start
				// a second one.
				if (itf.getToken().isUpdateSuggested()) {
					mPendingPrepares |= PREPARED_BAIDU_ITF;
					OAuthItf.instance().genTokenRefreshRequest(this)
						.addToGroup(mShortRequestGroup).request(mOAuthListener);
				} else {
					mPendingPrepares |= PREPARED_BAIDU_ITF;
					itf.openGenGetLoggedInUserRequest()
						.addToGroup(mShortRequestGroup).request(mGetLoggedInUserListener);
				}
			}
		}
	}
	private void prepareSuspend() {
		if (DEBUG) {
			Log.d(TAG, "prepare suspend ...");
		}
		// Drops the timer so it cannot fire while stopped.
		sHandler.removeCallbacks(mPresentTimeRunnable);
		mPendingPrepares &= ~PREPARED_MIN_PRESENT;
		mPrepared &= ~PREPARED_MIN_PRESENT;
	}
	private void prepareAbort() {
		// Resets every bit and cancels all work, so the next preparePerform starts from scratch.
		sHandler.removeCallbacks(mPresentTimeRunnable);
		mShortRequestGroup.cancel();
		mPendingPrepares = 0;
		mPrepared = 0;
		mNeedShowPage = false;
		mWebView.stopLoading();
		sHandler.removeCallbacks(mWebViewClient);
	}

	/**
	 * For example, the timer fires while online and the token is already ready: mPrepared becomes
	 * 0x5 and pending becomes 0, so the tokens are committed and ContentActivity opens.
	 */
	private void updatePrepares(final int prepare, boolean success) {
		boolean needInvalidate = false;
		switch (prepare) {
		case PREPARED_MIN_PRESENT:
			mPendingPrepares &= ~PREPARED_MIN_PRESENT;
			mPrepared |= PREPARED_MIN_PRESENT;
			needInvalidate = true;
			// Offline when the time ran out: mPrepared is cleared and preparation is blocked.
			// Confirm opens settings and clears mIsWaitUser, so onStart reruns preparation on
			// return.
			if (!mIsNetworkOK) {
				mIsWaitUser = true;
				mPrepared = 0;
				new DialogBuilder(this)
					.setTitle(R.string.network_unavailable)
					.setMessage(R.string.msg_query_turn_on_network)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_SETTINGS);
							MainActivity.this.startActivity(intent);
							mIsWaitUser = false;
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							MainActivity.this.finish();
						}
					})
					.show();
				return;
			}
			break;
		case PREPARED_BAIDU_ITF:
			if (success) {
				mPendingPrepares &= ~PREPARED_BAIDU_ITF;
				mPrepared |= PREPARED_BAIDU_ITF;
				// Runs after BaiduItf holds a token; both listeners install or confirm it before
				// calling here.
				PushManager.startWork(getApplicationContext(),
		                1, BaiduItf.instance(this).getToken().accessToken);
			} else {
				// If the login page still has to be revealed, the bit stays pending because the
				// user has yet to log in. Otherwise the pending bit is cleared so the completion
				// check below runs.
				if (mNeedShowPage) {
					needInvalidate = true;
				} else {
					mPendingPrepares &= ~PREPARED_BAIDU_ITF;
				}
			}
			break;
		default:
			break;
		}
		if (needInvalidate && mNeedShowPage) {
			// If the minimum time has not passed yet, the timer's later call, which sets
			// needInvalidate, reveals the page.
			if ((mPrepared & PREPARED_MIN_PRESENT) != 0) {
				mNeedShowPage = false;
				mWebView.setVisibility(View.VISIBLE);
			}
		}
		if (mPendingPrepares == 0) {
			if (mPrepared == ALL_PREPARED) {
				BaiduItf.instance(this).autoCommitToken();
				IDServerItf.instance(this).autoCommitToken();
				Intent intent = new Intent(this, ContentActivity.class);
				startActivity(intent);
				finish();
			} else {
				// For example, a failed refresh leaves only 0x4 in mPrepared, so this dialog
				// appears. Because mPrepared is reset to 0, a retry also waits the full second
				// again.
				if ((mPrepared & PREPARED_BAIDU_ITF) == 0) {
					mIsWaitUser = true;
					mPrepared = 0;
					new DialogBuilder(this)
						.setTitle(R.string.connection_failed)
						.setMessage(R.string.msg_query_load_login_page_again)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mIsWaitUser = false;
								preparePerform();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								MainActivity.this.finish();
							}
						})
						.show();
				}
			}
		}
	}
	
	private ShortRequest.Listener mGetLoggedInUserListener = new ShortRequest.Listener() {

		@Override
		public void onShortRequestResult(ShortRequest req) {
			if (req.isSuccess()) {
				BaiduUser.instance(MainActivity.this).setWithRequestResult((BaiduItf.Request) req);
				updatePrepares(PREPARED_BAIDU_ITF, true);
			} else {
				// Error -1 is reported as an ordinary failure. Any other error discards the stored
				// token and restarts preparation.
				if (req.getError() == -1) {
					updatePrepares(PREPARED_BAIDU_ITF, false);
				} else {
					prepareAbort();
					/* Token invalid. */
					Token.forget(getApplicationContext());
					BaiduItf.reset();
					preparePerform();
				}
			}
		}
		
	};
	private ShortRequest.Listener mOAuthListener = new ShortRequest.Listener() {

		@Override
		public void onShortRequestResult(ShortRequest req) {
			// Only request types 1 and 2 are handled; any other type is ignored.
			switch (req.getType()) {
			case 1:
			case 2:
				// Cleared before updatePrepares so that a failure reaches the completion check
				// even while mNeedShowPage is still true.
				mPendingPrepares &= ~PREPARED_BAIDU_ITF;
				if (req.isSuccess()) {
					if (DEBUG) {
						Log.d(TAG, "got access token");
					}
					Token t = Token.createFromRequestResult((OAuthItf.Request) req);
					// The new token is installed before updatePrepares, which reads it back to
					// start push.
					BaiduItf.instance(MainActivity.this, t);
				}
				updatePrepares(PREPARED_BAIDU_ITF, req.isSuccess());
				break;
			default:
				break;
			}
			
		}
		
	};
	
	private void loadLoginPage() {
		String url;
		try {
			// Redirect URI must match the one onPageStarted watches for to pick up the code.
			url = AUTHORIZE_URL
					+ "?client_id=" + "YOUR_CLIENT_ID"
					+ "&response_type=code"
					+ "&redirect_uri=" + URLEncoder.encode("http://camera.example/login.php", "UTF-8")
					+ "&scope=" + URLEncoder.encode(TextUtils.join(" ", sScopes), "UTF-8")
					+ "&display=mobile"
					+ "&state=1"
					+ "&force_login=1"; /* open the login page */
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support.
			throw new RuntimeException(e);
		}
		if (DEBUG) {
			Log.d(TAG, "Load login page ...");
		}
		mWebView.loadUrl(url);
		
	}
	
	/**
	 * Shared by all instances. It carries both the display timer and the page timeout, so those
	 * callbacks are removed explicitly.
	 */
	private static final Handler sHandler = new Handler();
	private Runnable mPresentTimeRunnable = new Runnable() {

		@Override
		public void run() {
			onPresentTime();
		}
	};
	
	private void onPresentTime() {
		updatePrepares(PREPARED_MIN_PRESENT, true);
	}
	
	/**
	 * Lets URLs be compared without their scheme, so the http and https forms of the authorize URL
	 * reduce to the same host-and-path string.
	 */
	private static String trimHttp(String s) {
		if (s.startsWith(HTTP_SCHEME)) {
			return s.substring(HTTP_SCHEME.length());
		} else if (s.startsWith(HTTPS_SCHEME)) {
			return s.substring(HTTPS_SCHEME.length());
		}
		return s;
	}
	private class TheWebViewClient extends WebViewClient implements Runnable {
		
		/**
		 * True from the start of the authorize page until it finishes, fails, redirects or times
		 * out, so only the first finish counts.
		 */
		boolean mCheckingTimeout = false;
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (trimHttp(url).startsWith(trimHttp(AUTHORIZE_URL))) {
				if (mCheckingTimeout) {
					mCheckingTimeout = false;
					sHandler.removeCallbacks(this);
					if (DEBUG) {
						Log.d(TAG, "Done loading the login page");
					}
					mNeedShowPage = true;
					// Passing false with mNeedShowPage set keeps the bit pending and asks for the
					// page to be revealed.
					updatePrepares(PREPARED_BAIDU_ITF, false);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.startsWith(AUTHORIZE_URL)) {
				if (DEBUG) {
					Log.d(TAG, "begin to load the authorize page ...");
				}
				mCheckingTimeout = true;
				// Cancelled by onPageFinished, the redirect or onReceivedError; otherwise run
				// fires after eight seconds.
				sHandler.postDelayed(this, MAX_LOAD_WAIT);
			} else if (trimHttp(url).startsWith(trimHttp("http://camera.example/login.php"))) {
				if (mCheckingTimeout) {
					mCheckingTimeout = false;
					sHandler.removeCallbacks(this);
				}
				// For example, "…/login.php?code=abc&state=1" splits into "code=abc" and
				// "state=1", giving the code "abc". With no '?', the index is -1 and the whole URL
				// is parsed.
				int queryIndex = url.indexOf('?');
				String[] querys = TextUtils.split(url.substring(queryIndex + 1), "&");
				for (int i = 0; i < querys.length; ++i) {
					String[] keyValue = TextUtils.split(querys[i], "=");
					if (keyValue[0].equals("code")) {
						view.stopLoading();
						String authorizationCode = keyValue[1];
						if (DEBUG) {
							Log.d(TAG, "got authorization code");
						}
						// The bit stays pending until mOAuthListener gets the exchange result.
						OAuthItf.instance().genTokenGetRequest(authorizationCode)
							.addToGroup(mShortRequestGroup).request(mOAuthListener);
						if (mIsWaitUser) {
							mIsWaitUser = false;
							mWebView.setVisibility(View.GONE);
						}
						return;
					}
				}
				if (DEBUG) {
					Log.d(TAG, "relocated to the callback url, but no authorization code");
				}
				// A redirect without a code counts as a failed login.
				mIsWaitUser = false;
				mWebView.setVisibility(View.GONE);
				updatePrepares(PREPARED_BAIDU_ITF, false);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			if (DEBUG) {
				Log.d(TAG, "onReceivedError, code " + errorCode + ", description" + description + ", url " + failingUrl);
			}
			if (mCheckingTimeout) {
				mCheckingTimeout = false;
				sHandler.removeCallbacks(this);
			}
			// Any load error hides the page and counts as a failed token step.
			view.stopLoading();
			view.setVisibility(View.GONE);
			mIsWaitUser = false;
			updatePrepares(PREPARED_BAIDU_ITF, false);
		}

		@Override
		public void run() {
			if (DEBUG) {
				Log.d(TAG, "timeout for loading page ...");
			}
			// mNeedShowPage is still false because the page never finished, so updatePrepares
			// clears the bit and shows the retry dialog.
			mCheckingTimeout = false;
			mWebView.stopLoading();
			mWebView.setVisibility(View.GONE);
			updatePrepares(PREPARED_BAIDU_ITF, false);
		}
	}
	
	private static class PictureAdapter extends PagerAdapter {

		private static final int[] PICTURES_RES = {
			R.drawable.ad1,
			R.drawable.ad2,
			R.drawable.ad3,
			R.drawable.ad4
		};
		private Context mContext;
		PictureAdapter(Context c) {
			mContext = c;
		}
		@Override
		public int getCount() {
			// The four pictures plus one blank page; swiping onto that page ends the intro.
			return PICTURES_RES.length + 1;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = new View(mContext);
			if (position < PICTURES_RES.length) {
				Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), PICTURES_RES[position]);
				// The bitmap is kept in the tag so destroyItem can free it. The blank page has no
				// tag.
				v.setTag(bmp);
				v.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmp));
			}
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View v = (View)object;
			container.removeView(v);
			Bitmap bmp = (Bitmap) v.getTag();
			if (bmp != null) {
				// The background is removed before recycling so the view never draws the freed
				// bitmap.
				v.setBackgroundResource(0);
				bmp.recycle();
			}
		}
	}	
}
