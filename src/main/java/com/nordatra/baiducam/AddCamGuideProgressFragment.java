/*
 * Drives a time-based progress bar for the camera-adding steps, so the bar keeps moving while each
 * step is still running. The host activity reports each new step through
 * dispatchOnWorkStepChanged, which gives that step its slice of the bar. run, posted on the bar
 * every 50 ms, moves progress along a line of elapsed time but holds it at a pending mark short of
 * the slice end. A bar lagging behind a new slice follows a steeper line until it catches up;
 * finishPerform aims every mark at the maximum, and reaching it ends the loop and tells the
 * activity.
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

public class AddCamGuideProgressFragment extends Fragment implements Runnable {
    /**
     * Time in ms over which a lagging bar is brought back onto the normal line of one unit per
     * elapsed ms.
     */
    private static final long PROGRESS_FIX_DURATION = 1000;
    private static final long PROGRESS_UPDATE_INTERVAL = 50;

    /**
     * Share of a step's expected duration the bar may fill during the step; the rest waits for the
     * next step or finishPerform.
     */
    private static final float PENDING_FACTOR = 0.9f;

    private TextView mStatusTextView;
    private ProgressBar mProgressBar;

    /**
     * The current step's slice: where it starts, where it ends, and the mark past which run stops
     * advancing.
     */
    private int mProgressOrigin;
    private int mProgressTerminal;
    private int mProgressPending;

    /**
     * Uptime at which the current step began; run computes progress as origin + mRatio × elapsed +
     * mConstant, a line with slope mRatio and offset mConstant.
     */
    private long mStepBeginTime;
    //k
    private float mRatio;
    //b
    private int mConstant;

    private long mSavePauseTime;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_add_cam_perform, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        mStatusTextView = (TextView) v.findViewById(R.id.text_view_status);

        /*sum of all step durations*/
        mProgressBar.setMax(AddCamGuideActivity.FULLY_EXPECTED_CONSUME);
        // The screen stays on while the progress view is shown.
        mProgressBar.setKeepScreenOn(true);

        AddCamGuideActivity activity = (AddCamGuideActivity) getActivity();
        activity.setBackEnable(false);

        activity.dispatchAddCamProgressBegin();

        return v;
    }

    /**
     * Opens a slice right after the previous terminal. For nextExpected 3000, stepPending is 2700,
     * unless the 300 held back exceeds MAX_EXPECTED_REMAINS, in which case only that many units
     * are held back.
     */
    private void computeNextProgressExpectedValue(int nextExpected){
        mStepBeginTime = SystemClock.uptimeMillis();

        mProgressOrigin = mProgressTerminal;
        mProgressTerminal = mProgressOrigin + nextExpected;
        int stepPending = (int)(nextExpected * PENDING_FACTOR + 0.5f);
        if (nextExpected - stepPending > AddCamGuideActivity.MAX_EXPECTED_REMAINS){
            stepPending = nextExpected - AddCamGuideActivity.MAX_EXPECTED_REMAINS;
        }
        mProgressPending = mProgressOrigin + stepPending;

        int progress = mProgressBar.getProgress();
        // With the bar at 400 and origin 600, mConstant is -200 and mRatio 1.2, so the line starts
        // at 400 and meets origin + elapsed after 1000 ms (600 + 1200 - 200 = 1600). If the bar is
        // already at or past the origin, the previous slope and offset stay.
        if (progress < mProgressOrigin){
            mConstant = progress - mProgressOrigin;
            mRatio = (float)(PROGRESS_FIX_DURATION - mConstant) / PROGRESS_FIX_DURATION;
        }
    }

    public void resetPerform(){
        // The loop is stopped before zeroing so a queued run cannot raise the bar again; the slice
        // fields are kept, and STEP_VERIFY_ID resets them.
        mProgressBar.removeCallbacks(this);
        mProgressBar.setProgress(0);
        mStatusTextView.setText(null);
    }

    public void pausePerform(){
        mProgressBar.removeCallbacks(this);
        mSavePauseTime = SystemClock.uptimeMillis();
    }

    public void resumePerform(){
        long now = SystemClock.uptimeMillis();
        // Shifting the start by the paused time keeps the pause out of elapsed time, so the bar
        // continues from where it stopped instead of jumping.
        mStepBeginTime += now - mSavePauseTime;
        mProgressBar.post(this);
    }

    public void finishPerform(){
        // With max 10000 and progress 7000, mConstant is -3000 and mRatio 4, so the bar reaches
        // the maximum after 750 ms (10000 + 3000 - 3000) and run then reports completion.
        mStepBeginTime = SystemClock.uptimeMillis();

        mProgressOrigin = mProgressBar.getMax();
        mProgressTerminal = mProgressBar.getMax();
        mProgressPending = mProgressBar.getMax();
        int progress = mProgressBar.getProgress();
        mConstant = progress - mProgressOrigin;
        mRatio = (float)(PROGRESS_FIX_DURATION - mConstant) / PROGRESS_FIX_DURATION;
    }

    public void dispatchOnWorkStepChanged(int step){
        switch (step){
            case AddCamGuideActivity.STEP_VERIFY_ID:
                // The first step restarts from zero with slope 1 and is the only case that posts
                // run; later steps only move the targets of the loop already running.
                mProgressBar.setProgress(0);
                mProgressOrigin = 0;
                mProgressTerminal = 0;

                mRatio = 1f;
                mConstant = 0;

                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_VERIFY_ID_CONSUME);

                mStatusTextView.setText(R.string.verifying_id);
                mProgressBar.post(this);
                break;
            case AddCamGuideActivity.STEP_VERIFY_WIFIS_REACHABLE:
                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_VERIFY_WIFIS_REACHABLE_CONSUME);
                mStatusTextView.setText(R.string.scanning_wifi);
                break;
            case AddCamGuideActivity.STEP_CONNECT_DEV:
                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_CONNECT_DEV_CONSUME);
                mStatusTextView.setText(R.string.connecting_to_dev);
                break;
            case AddCamGuideActivity.STEP_SEND_PARAMS:
                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_SEND_PARAMS_CONSUME);
                mStatusTextView.setText(R.string.sending_dev_params);
                break;
            case AddCamGuideActivity.STEP_RECOVER_NETWORK:
                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_RECOVER_NETWORK_CONSUME);
                mStatusTextView.setText(R.string.recovering_network);
                break;
            case AddCamGuideActivity.STEP_WAIT_DEV_READY:
                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_WAIT_DEV_CONSUME);
                mStatusTextView.setText(R.string.wait_dev_applying);
                break;
            case AddCamGuideActivity.STEP_REGISTER_DEV:
                computeNextProgressExpectedValue(AddCamGuideActivity.EXPECTED_REGISTER_DEV_CONSUME);
                mStatusTextView.setText(R.string.register_dev);
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        int progress = mProgressBar.getProgress();
        long now = SystemClock.uptimeMillis();
        int consumed = (int) (now - mStepBeginTime);
        // Past the pending mark, progress holds until the next step or finishPerform raises the
        // mark.
        if (progress <= mProgressPending){
            int newProgress = (int) (mProgressOrigin + consumed * mRatio + mConstant + 0.5f);
            // Once the catch-up line overtakes origin + elapsed, which happens after
            // PROGRESS_FIX_DURATION ms, later ticks use slope 1 and offset 0; this tick keeps its
            // value.
            if (newProgress > mProgressOrigin + consumed){
                mRatio = 1f;
                mConstant = 0;
            }
            if (newProgress > mProgressBar.getMax()){
                newProgress = mProgressBar.getMax();
            }
            // Progress only rises, so a line below the current value, as when the bar is ahead of
            // a new slice, leaves it unchanged.
            if (newProgress > progress){
                mProgressBar.setProgress(newProgress);
            }
        }
        // The loop reposts itself until the bar is full, then stops and notifies the activity.
        if (mProgressBar.getProgress() < mProgressBar.getMax()){
            mProgressBar.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
        }
        else{
            AddCamGuideActivity activity = (AddCamGuideActivity) getActivity();
            activity.dispatchAddCamProgressFinished();
        }
    }
}
