/*
 * Implements a list header or footer whose height grows under a drag and springs back when
 * released. A caller feeds drag deltas into performFlexIfNeed, which grows the flexed amount at
 * half the drag and hands back any drag it could not use. On release the caller calls endFlexing,
 * which starts a Scroller that run() steps once per animation frame until the flexed part reaches
 * zero. Measured height is the intrinsic part plus the flexed part. Subclasses react through
 * onFlexedTo and onFlexStateChange, and the latter fires only on a real state change.
 */
package com.nordatra.baiducam.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Scroller;

public class FlexibleView extends ViewGroup implements Runnable {

	private static final String TAG = FlexibleView.class.getSimpleName();
	private static final boolean DEBUG = false;

	private static final float GROW_FACTOR = 0.5f;
	private static final int SPRING_BACK_DURATION = 125;

	public static final int FLEX_STATE_IDLE = 0;
	public static final int FLEX_STATE_FLEXING = 1;
	public static final int FLEX_STATE_SPRING = 2;

	/**
	 * Square-root easing makes the spring-back move fastest at the start and slow down as it nears
	 * zero.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		public float getInterpolation(float t) {
			return (float) Math.sqrt(t);
		}
	};

	private boolean mIsFootView;

	private int mFlexState = FLEX_STATE_IDLE;
	private int mIntrinsicHeight = 0;
	/**
	 * Extra height the parent gives a foot view beyond its desired height; onLayout records it,
	 * and it stays above the children.
	 */
	private int mExpletiveHeight = 0;
	private float mFlexed = 0f;
	private boolean mIsFlexible = true;

	private Scroller mScroller;

	FlexibleView(Context context, boolean bottom) {
		super(context);
		mIsFootView = bottom;
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mScroller = new Scroller(context, sInterpolator);
	}

	public int getFlexState() {
		return mFlexState;
	}

	public int getFlexed() {
		return (int) mFlexed;
	}

	public boolean isFlexiable() {
		return mIsFlexible;
	}

	public void setFlexiable(boolean flexible) {
		mIsFlexible = flexible;
	}

	public void notifyLoadHandled() {
	}

	public boolean isLoading() {
		return false;
	}

	protected void setIntrinsicHeight(int height) {
		mIntrinsicHeight = height;
	}

	protected int getIntrinsicHeight() {
		return mIntrinsicHeight;
	}

	protected void onFlexedTo(int flexed) {

	}

	/**
	 * Moves up to {@code offset} pixels from the flexed part into the
	 * intrinsic height and springs back the remaining flexed part.
	 */
	protected void flexedGenerateIntrinsic(int offset) {
		// Clamps offset to the range from minus the intrinsic height up to the flexed amount, so
		// neither part goes negative; with flexed 150 and offset 100, all 100 moves and 50 stays
		// flexed.
		offset = (int) mFlexed < offset ? (int) mFlexed : offset;
		offset = -mIntrinsicHeight > offset ? -mIntrinsicHeight : offset;
		mFlexed -= offset;
		mIntrinsicHeight += offset;

		if (offset != 0) {
			if (mFlexState == FLEX_STATE_IDLE) {
				setFlexState(FLEX_STATE_SPRING);
				int originY = (int) mFlexed;
				mScroller.startScroll(0, originY, 0, -originY,
						SPRING_BACK_DURATION);
				ViewCompat.postOnAnimation(this, this);
			}
		}
	}

	protected int getExpletiveHeight() {
		return mExpletiveHeight;
	}

	protected void onFlexStateChange() {

	}

	private void setFlexState(int state) {
		if (state != mFlexState) {
			mFlexState = state;
			onFlexStateChange();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The surplus height counts only while flexing or springing, so an idle view asks for just
		// intrinsic plus flexed.
		int desiredHeight = mIntrinsicHeight + (int) mFlexed;
		if (mFlexState != FLEX_STATE_IDLE) {
			desiredHeight += mExpletiveHeight;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec), getDefaultSize(desiredHeight,
				heightMeasureSpec));

		// Each child gets this view's measured width exactly and a height spec of 0, which is
		// UNSPECIFIED, so it takes its own natural height.
		int newHSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
				MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, newHSpec, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only a foot view at rest records the surplus: with a laid-out height of 300 and an
		// intrinsic height of 100, the children sit 200 pixels down.
		if (mIsFootView && mFlexed == 0) {
			mExpletiveHeight = b - t - mIntrinsicHeight;
		}

		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			int childHeight = child.getMeasuredHeight();

			if (mIsFootView) {
				child.layout(l, mExpletiveHeight, r, mExpletiveHeight
						+ childHeight);
			} else {
				// Header children are aligned to the bottom edge b, so growth opens space above
				// them.
				child.layout(l, b - childHeight, r, b);
			}
		}
	}

	/**
	 * Takes the drag delta in inOutdY[0] and writes back the part not used. A negative delta with
	 * nothing flexed is left untouched and returns false. Otherwise flexed grows by half the
	 * delta; if it would drop below zero it is clamped to zero and the overshoot goes back at full
	 * scale: flexed 5 with dy -20 gives -5, so -10 is returned and flexing ends.
	 */
	boolean performFlexIfNeed(float[] inOutdY) {
		boolean flexing = false;
		if (mIsFlexible) {
			float dy = inOutdY[0];
			if (dy < 0 && mFlexed == 0) {
				setFlexState(FLEX_STATE_IDLE);
			} else {
				setFlexState(FLEX_STATE_FLEXING);
				mFlexed += (dy * GROW_FACTOR);
				if (dy != 0)
					requestLayout();
				dy = 0;
				if (mFlexed < 0) {
					dy = mFlexed / GROW_FACTOR;
					mFlexed = 0;
				}
				onFlexedTo((int) mFlexed);
				inOutdY[0] = dy;
				flexing = (mFlexed != 0);
				if (!flexing) {
					endFlexing();
				}
			}
		}
		return flexing;
	}

	/**
	 * Acts only while flexing. With nothing flexed the field is set directly, so onFlexStateChange
	 * does not fire for this transition. Otherwise the state moves to SPRING before originY is
	 * read, which lets the callback shrink mFlexed first.
	 */
	void endFlexing() {
		if (mFlexState == FLEX_STATE_FLEXING) {
			if (mFlexed == 0) {
				mFlexState = FLEX_STATE_IDLE;
			} else {
				setFlexState(FLEX_STATE_SPRING);
				int originY = (int) mFlexed;
				mScroller.startScroll(0, originY, 0, -originY,
						SPRING_BACK_DURATION);
				ViewCompat.postOnAnimation(this, this);
			}
		}
	}

	/**
	 * While springing, copies the Scroller position into mFlexed and reposts itself each frame
	 * until the scroll finishes, then returns to idle and lays out again.
	 */
	@Override
	public void run() {
		if (mFlexState == FLEX_STATE_SPRING) {
			boolean result = mScroller.computeScrollOffset();
			if (result) {
				mFlexed = mScroller.getCurrY();
				requestLayout();
				ViewCompat.postOnAnimation(this, this);
			} else {
				setFlexState(FLEX_STATE_IDLE);
				requestLayout();
			}
		}
	}

	interface Pullable {
		void onPullTriggerLoad(View view);
	}

}
