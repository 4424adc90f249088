package com.nordatra.baiducam.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Wraps a drawable and turns it about its centre: one turn takes cycleMilliseconds, in
 * frameCount steps, clockwise or not. start() runs the turn by itself; reset() stops it at the
 * start angle. Otherwise the level (0..10000) sets the angle of a turn.
 */
public class RotateAnimationDrawable extends Drawable implements Runnable {

	private static final int MAX_LEVEL = 10000;

	private final Drawable mDrawable;
	private final int mCycleMilliseconds;
	private final int mFrameCount;
	private final boolean mClockwise;
	private int mFrame;
	private boolean mRunning;

	public RotateAnimationDrawable(Drawable drawable, int cycleMilliseconds, int frameCount,
			boolean clockwise) {
		mDrawable = drawable;
		mCycleMilliseconds = cycleMilliseconds > 0 ? cycleMilliseconds : 1000;
		mFrameCount = frameCount > 0 ? frameCount : 12;
		mClockwise = clockwise;
	}

	public void start() {
		if (!mRunning) {
			mRunning = true;
			scheduleSelf(this, SystemClock.uptimeMillis() + mCycleMilliseconds / mFrameCount);
		}
	}

	/** Stops the turn; a frame already scheduled does nothing. */
	public void reset() {
		mRunning = false;
		mFrame = 0;
		setLevel(0);
		invalidateSelf();
	}

	@Override
	public void run() {
		if (mRunning) {
			mFrame = (mFrame + 1) % mFrameCount;
			invalidateSelf();
			scheduleSelf(this, SystemClock.uptimeMillis() + mCycleMilliseconds / mFrameCount);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		float turn = mRunning ? (float) mFrame / mFrameCount : (float) getLevel() / MAX_LEVEL;
		Rect bounds = getBounds();
		int saveCount = canvas.save();
		canvas.rotate((mClockwise ? 360f : -360f) * turn, bounds.exactCenterX(), bounds.exactCenterY());
		mDrawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mDrawable.setBounds(bounds);
	}

	@Override
	protected boolean onLevelChange(int level) {
		return true;
	}

	@Override
	public boolean isStateful() {
		return mDrawable.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		return mDrawable.setState(state);
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}
}
