package com.nordatra.baiducam.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and hides the system UI (status bar, and the navigation bar with FLAG_HIDE_NAVIGATION)
 * of an activity, and tells its listener on every show and hide.
 */
public class SystemUiHider {

	/** Lays the content out as if the system UI were hidden, so it does not jump. */
	public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;
	/** Hides the status bar. */
	public static final int FLAG_FULLSCREEN = 0x2;
	/** Hides the navigation bar too. */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	private static final OnVisibilityChangeListener DUMMY_LISTENER = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;
	private OnVisibilityChangeListener mListener = DUMMY_LISTENER;
	private boolean mVisible = true;

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public void setup() {
		if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) != 0) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		}
		mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mListener = listener == null ? DUMMY_LISTENER : listener;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void show() {
		mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mVisible = true;
		mListener.onVisibilityChange(true);
	}

	public void hide() {
		int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if ((mFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
			visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		mAnchorView.setSystemUiVisibility(visibility);
		mVisible = false;
		mListener.onVisibilityChange(false);
	}

	public void toggle() {
		if (mVisible) {
			hide();
		} else {
			show();
		}
	}
}
