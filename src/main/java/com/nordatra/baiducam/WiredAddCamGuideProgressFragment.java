/*
 * Animates an estimated progress bar while the camera is added. With ratio 1 and constant 0, the
 * bar gains one unit per elapsed millisecond from the step's origin and stalls at a pending point
 * short of the step's expected end. dispatchOnWorkStepChanged sets each step's targets. run
 * reposts itself every 50 ms until the bar reaches its max, then notifies the activity. Pause and
 * resume shift the step's start time.
 */
package com.nordatra.baiducam;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WiredAddCamGuideProgressFragment extends Fragment implements
		Runnable {
	private static final float PENDING_FACTOR = 0.9f;
	private static final long PROGRESS_UPDATE_INTERVAL = 50L;
	private static final long PROGRESS_FIX_DURATION = 1000L;

	private ProgressBar mProgressBar;

	private TextView mStatusTextView;

	private long mStepBeginTime;
	private long mSavePauseTime;
	private int mProgressOrigin;
	private int mProgressTerminal;
	private int mProgressPending;
	private int mConstant;
	private float mRatio;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_cam_perform,
				container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mStatusTextView = (TextView) view
				.findViewById(R.id.text_view_status);

		mProgressBar.setMax(WiredAddCamGuideActivity.FULLY_EXPECTED_CONSUME);
		mProgressBar.setKeepScreenOn(true);

		WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
		activity.setBackEnable(false);

		activity.dispatchAddCamProgressBegin();

		return view;
	}

	/**
	 * The new origin is the previous terminal; the pending point is 90% of the step, rounded,
	 * moved later if more than MAX_EXPECTED_REMAINS would remain.
	 */
	private void computeNextProgressExpectedValue(int nextExpected) {
		mStepBeginTime = SystemClock.uptimeMillis();

		mProgressOrigin = mProgressTerminal;
		mProgressTerminal = mProgressOrigin + nextExpected;

		int pendingIncr = (int) (nextExpected * PENDING_FACTOR + 0.5f);
		if (nextExpected - pendingIncr > WiredAddCamGuideActivity.MAX_EXPECTED_REMAINS) {
			pendingIncr = nextExpected - WiredAddCamGuideActivity.MAX_EXPECTED_REMAINS;
		}
		mProgressPending = mProgressOrigin + pendingIncr;

		// If the bar lags behind the new origin, speed it up so it catches
		// up within PROGRESS_FIX_DURATION.
		int progress = mProgressBar.getProgress();
		// The catch-up line progress + passed*ratio meets origin + passed exactly at
		// PROGRESS_FIX_DURATION: progress 4000 and origin 5000 give constant -1000 and ratio 2.0,
		// reaching 6000 at 1000 ms.
		if (progress < mProgressOrigin) {
			mConstant = progress - mProgressOrigin;
			mRatio = (PROGRESS_FIX_DURATION - mConstant)
					/ (float) PROGRESS_FIX_DURATION;
		}
	}

	public void resetPerform() {
		mProgressBar.removeCallbacks(this);
		mProgressBar.setProgress(0);
		mStatusTextView.setText(null);
	}

	public void pausePerform() {
		mProgressBar.removeCallbacks(this);
		mSavePauseTime = SystemClock.uptimeMillis();
	}

	public void resumePerform() {
		long now = SystemClock.uptimeMillis();
		// Shifting the start by the pause length keeps paused time out of passed.
		mStepBeginTime += now - mSavePauseTime;
		mProgressBar.post(this);
	}

	/**
	 * Points every target at the max so the catch-up formula drives the bar to the end, e.g. from
	 * max-2000 at ratio 3.0 in about 667 ms; it does not post run itself.
	 */
	public void finishPerform() {
		mStepBeginTime = SystemClock.uptimeMillis();
		mProgressOrigin = mProgressBar.getMax();
		mProgressTerminal = mProgressBar.getMax();
		mProgressPending = mProgressBar.getMax();

		int progresss = mProgressBar.getProgress();
		mConstant = progresss - mProgressOrigin;
		mRatio = (PROGRESS_FIX_DURATION - mConstant)
				/ (float) PROGRESS_FIX_DURATION;
	}

	public void dispatchOnWorkStepChanged(int index) {
		switch (index) {
		case WiredAddCamGuideActivity.STEP_REGISTER:
			// The first step resets the state and starts the loop; later steps only retarget it.
			mProgressBar.setProgress(0);
			mProgressOrigin = 0;
			mProgressTerminal = 0;
			mRatio = 1.0f;
			mConstant = 0;

			computeNextProgressExpectedValue(WiredAddCamGuideActivity.EXPECTED_REGISTER_CONSUME);
			mStatusTextView.setText(R.string.register_dev);
			mProgressBar.post(this);
			break;

		case WiredAddCamGuideActivity.STEP_CONFIGURE:
			computeNextProgressExpectedValue(WiredAddCamGuideActivity.EXPECTED_CONFIGURE_CONSUME);
			mStatusTextView.setText(R.string.sending_dev_params);
			break;
		}
	}

	@Override
	public void run() {
		int progress = mProgressBar.getProgress();
		long now = SystemClock.uptimeMillis();
		int passed = (int) (now - mStepBeginTime);

		if (progress <= mProgressPending) {
			int newProgress = (int) (mProgressOrigin + passed * mRatio + mConstant + 0.5f);
			// Once the sped-up value overtakes origin + passed, the normal rate resumes.
			if (newProgress > mProgressOrigin + passed) {
				mRatio = 1.0f;
				mConstant = 0;
			}
			if (newProgress > mProgressBar.getMax()) {
				newProgress = mProgressBar.getMax();
			}
			if (newProgress > progress) {
				mProgressBar.setProgress(newProgress);
			}
		}

		// Reaching the max ends the loop and notifies the activity.
		if (mProgressBar.getProgress() < mProgressBar.getMax()) {
			mProgressBar.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
		} else {
			WiredAddCamGuideActivity activity = (WiredAddCamGuideActivity) getActivity();
			activity.dispatchAddCamProgressFinished();
		}
	}

}
