/*
 * Hosts the main screen: a drawer of page buttons chooses which fragment fills the content area,
 * the drawer header shows the signed-in user's name and portrait, and sign-out clears credentials
 * and returns to MainActivity. A page change goes through a pending title (mWillFoucsPage) and a
 * shown title (mFoucsPage). A button sets the pending title, and jumpPage runs at once if the
 * drawer is closed, or otherwise when onDrawerStateSettled fires. User info comes through a
 * handler message queued with BaiduUser, which starts the portrait request whose result returns to
 * onShortRequestResult. The back key closes an open drawer before it can exit.
 */
package com.nordatra.baiducam;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.BaiduUser;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.Token;
import com.nordatra.baiducam.push.EventNotificationService;
import com.nordatra.baiducam.widget.DrawerHolderView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class ContentActivity extends ActionBarActivity implements
		ShortRequest.Listener, DrawerHolderView.OnDrawerStateChangedListener {

	/**
	 * Tag given to whichever page fragment currently fills R.id.fl_content.
	 */
	static final String CONTENT_FRAGMENT_TAG = "Content Fragment";

	private static final boolean DEBUG = true;
	private static final String TAG = ContentActivity.class.getSimpleName();

	/**
	 * Limit on failed portrait requests; see onShortRequestResult.
	 */
	private static final int MAX_REQUEST_RETRY_COUNT = 3;

	private static final int MSG_UPDATE_USER_INFO = 1;

	private DrawerHolderView mDrawerHolderView;
	private ImageView mIdentityImage;
	private TextView mUNameTextView;

	private Fragment mMyCamsFragment;
	private Fragment mSharedCamsFragment;
	private Fragment mMyClipFragment;
	private Fragment mAboutFragment;

	/**
	 * Title of the page to show next; jumpPage switches whenever it differs from mFoucsPage.
	 */
	private CharSequence mWillFoucsPage;
	/**
	 * Title of the page shown now, set by jumpPage after each switch.
	 */
	private CharSequence mFoucsPage;

	private Handler mContenHandler;

	private PushReceiver mPushReceiver;
	private long mExitTime;// 上次按返回键的时间，用于两次返回退出

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		forceShowOverflowMenu();
		setContentView(R.layout.activity_content);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		mDrawerHolderView = (DrawerHolderView) findViewById(R.id.drawer_holder_view);
		mDrawerHolderView.setOnDrawerStateChangedListener(this);

		mIdentityImage = (ImageView) findViewById(R.id.img_view_identity);
		mUNameTextView = (TextView) findViewById(R.id.text_view_identity);

		findViewById(R.id.btn_my_cams).setOnClickListener(
				mDrawerItemsOnClickListener);
		findViewById(R.id.btn_public_cams).setOnClickListener(
				mDrawerItemsOnClickListener);
		findViewById(R.id.btn_my_clip).setOnClickListener(
				mDrawerItemsOnClickListener);
		findViewById(R.id.btn_about).setOnClickListener(
				mDrawerItemsOnClickListener);
		findViewById(R.id.btn_sign_out).setOnClickListener(
				mDrawerItemsOnClickListener);

		// 默认页面
		mWillFoucsPage = getString(R.string.page_my_cams);

		// The message is handed to BaiduUser rather than sent here, so the name and portrait are
		// filled in by ContentHandle when that message is delivered.
		mContenHandler = new ContentHandle(this);
		BaiduUser.instance(this).addPendingMessage(
				mContenHandler.obtainMessage(MSG_UPDATE_USER_INFO));

		// Shows the default page at once, since the drawer starts with nothing pending.
		jumpPage();
	}

	protected void onDestroy() {
		if (mPushReceiver != null) {
			unregisterReceiver(mPushReceiver);
			mPushReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the action
	 * bar acts as if there is no hardware menu key and shows its overflow button; any failure,
	 * such as the field not existing, is printed and ignored. It runs before setContentView so the
	 * action bar sees the changed flag.
	 */
	private void forceShowOverflowMenu() {
		try {
			ViewConfiguration vc = ViewConfiguration.get(this);
			Field field = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (field != null) {
				field.setAccessible(true);
				field.setBoolean(vc, false);
				field.setAccessible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The menu key is consumed with no action, here and in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

		} else if (keyCode == KeyEvent.KEYCODE_BACK && mDrawerHolderView.getDrawerState() == 1) {
			// An open drawer is closed first, as onBackPressed does.
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Exit needs two back presses within 2500 ms; mExitTime starts at 0, so the first
			// press only shows the toast. Example: press at t, then at t+1000 → 1000 ≤ 2500,
			// process exits; press at t+3000 instead → toast again and the window restarts.
			if ((System.currentTimeMillis() - mExitTime) > 2500) {
				Toast.makeText(
						ContentActivity.this,
						getResources().getString(R.string.click_again_to_exit),
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// 菜单键抬起不做处理
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// The home button toggles the drawer (state 1 open, 0 closed); every other item returns
		// false and is left to default handling.
		if (item.getItemId() == R.id.home || item.getItemId() == android.R.id.home) {
			// 抽屉状态: 1 为打开, 0 为关闭
			if (mDrawerHolderView.getDrawerState() == 1) {
				mDrawerHolderView.setDrawerState(0,
						true);
			} else {
				mDrawerHolderView.setDrawerState(1,
						true);
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (mDrawerHolderView.getDrawerState() == 1) {
			mDrawerHolderView.setDrawerState(0, true);
		} else {
			super.onBackPressed();
		}
	}

	private View.OnClickListener mDrawerItemsOnClickListener = new View.OnClickListener() {
		@TargetApi(21)
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_my_cams:
			case R.id.btn_public_cams:
			case R.id.btn_my_clip:
			case R.id.btn_about:
				// The button's label doubles as the page key, so jumpPage only matches it if the
				// label equals one of the page string resources.
				CharSequence focus = ((Button) v).getText();
				if (focus != mFoucsPage) {
					planJumpPage(((Button) v).getText());
				}
				// Closing the drawer is what lets a deferred page switch finish: planJumpPage
				// jumps at once only when the drawer is already closed, otherwise
				// onDrawerStateSettled does it.
				mDrawerHolderView.setDrawerState(0,
						true);
				break;
			case R.id.btn_sign_out:
				mDrawerHolderView.setDrawerState(0,
						true);

				// 清除登录凭证
				Token.forget(ContentActivity.this);
				// 重置百度云资源
				BaiduItf.reset();

				PushManager
				.stopWork(getApplicationContext());

				// 清除已记忆的设备信息
				Intent intent;
				intent = new Intent(
						EventNotificationService.ACTION_CLEAR_DEVICE_RECORD);
				intent.setComponent(new ComponentName(ContentActivity.this,
						EventNotificationService.class));
				startService(intent);

				// 回到Main Activity
				intent = new Intent(ContentActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onShortRequestResult(ShortRequest req) {

		switch (req.getType()) {
		case BaiduItf.Open_PORTRAIT:
			if (req.isSuccess()) {
				Bitmap bmp = BitmapFactory.decodeByteArray(req.getData(), 0,
						req.getData().length);
				mIdentityImage.setImageBitmap(bmp);
			} else {
				// A failed portrait load is re-issued with this activity as listener while
				// getFailedCount() is below MAX_REQUEST_RETRY_COUNT; after that it is only logged
				// and the default image stays.
				if (req.getFailedCount() < MAX_REQUEST_RETRY_COUNT) {
					req.request(this);
				} else {
					Log.i(TAG, "Get User Portrait failed !!");
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Maps the pending title to its fragment, creating each one on first use and caching it in a
	 * field, so going back to a page reuses the same instance. It also sets the action bar title
	 * and records the title as shown.
	 */
	private void jumpPage() {

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment fragment = null;

		getSupportActionBar().setTitle(mWillFoucsPage);
		if (mWillFoucsPage.equals(getString(R.string.page_my_cams))) {
			if (mMyCamsFragment == null) {
				mMyCamsFragment = MyCamsFragment.newInstance();
			}
			fragment = mMyCamsFragment;
		} else if (mWillFoucsPage.equals(getString(R.string.page_shared_cams))) {
			if (mSharedCamsFragment == null) {
				mSharedCamsFragment = SharedCamsFragment.newInstance();
			}
			fragment = mSharedCamsFragment;
		} else if (mWillFoucsPage.equals(getString(R.string.page_my_clip))) {
			if (mMyClipFragment == null) {
				mMyClipFragment = new MyClipFragment();
			}
			fragment = mMyClipFragment;
		} else if (mWillFoucsPage.equals(getString(R.string.page_about))) {
			if (mAboutFragment == null) {
				mAboutFragment = new AboutFragment();
			}
			fragment = mAboutFragment;
		}

		ft.replace(R.id.fl_content, fragment, CONTENT_FRAGMENT_TAG);
		ft.commit();

		mFoucsPage = mWillFoucsPage;
	}

	/**
	 * Records the requested page and switches now only when the drawer is closed; with the drawer
	 * open, the switch waits for onDrawerStateSettled.
	 */
	private void planJumpPage(CharSequence title) {
		if (mFoucsPage != title) {
			mWillFoucsPage = title;
			if (mDrawerHolderView.getDrawerState() == 0) {
				jumpPage();
			}
		}
	}

	@Override
	public void onDrawerStateChanged(DrawerHolderView view, int state) {
	}

	/**
	 * Runs the switch deferred by planJumpPage once the drawer animation has settled.
	 */
	@Override
	public void onDrawerStateSettled(DrawerHolderView view, int state) {
		if (mWillFoucsPage != mFoucsPage) {
			jumpPage();
		}
	}

	/**
	 * Static, with only a weak reference to the activity, so a queued message does not keep a
	 * destroyed activity alive; messages that arrive after it is collected are dropped.
	 */
	private static class ContentHandle extends Handler {

		WeakReference<ContentActivity> mActivityRef;

		ContentHandle(ContentActivity aty) {
			mActivityRef = new WeakReference<ContentActivity>(aty);
		}

		public void handleMessage(Message msg) {

			ContentActivity aty = mActivityRef.get();
			if (aty == null) {
				return;
			}

			switch (msg.what) {
			case MSG_UPDATE_USER_INFO:
				BaiduUser user = BaiduUser.instance(aty);
				// Only when BaiduUser reports available data is the name shown and the portrait
				// request sent; its bytes come back through onShortRequestResult.
				if (user.isAvailable()) {
					aty.mUNameTextView.setText(user.userName);
					BaiduItf.instance(aty)
							.openGenPortraitRequest(user.portrait)
							.request(aty);
				}
				break;

			default:
				break;
			}
		}
	}

	private class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on the Baidu push RECEIVE action. An int extra "error_msg" of 0 returns to
			// MainActivity and finishes this screen; any other value, including the -1 used when
			// the extra is absent, shows a connection-failed toast.
			if ("com.baidu.android.pushservice.action.RECEIVE".equals(intent.getAction())) {

				Intent newIntent;
				int error_code = intent.getIntExtra(
						"error_msg", -1);
				switch (error_code) {
				case 0:
					newIntent = new Intent(ContentActivity.this,
							MainActivity.class);
					startActivity(newIntent);
					finish();

					break;
				default:
					Toast.makeText(ContentActivity.this,
							R.string.connection_failed, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		}
	}
}
