/*
 * setDrawerState drives every change. It tells the listener at once through onDrawerStateChanged,
 * then slides the children, animated or not, and calls settle, which reports onDrawerStateSettled.
 * setOpenFraction moves all the children by the same translation, so layout happens once per size
 * change. Touches on the content are intercepted only while open, and a lifted finger closes the
 * drawer.
 */
package com.nordatra.baiducam.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a drawer (the first child) beside the content (the second child). Opening the drawer
 * slides it in from the left and pushes the content aside. The drawer state is 1 when open and 0
 * when closed; while it closes it still reads 1, until it has settled.
 */
public class DrawerHolderView extends ViewGroup {

	public interface OnDrawerStateChangedListener {
		void onDrawerStateChanged(DrawerHolderView view, int state);

		void onDrawerStateSettled(DrawerHolderView view, int state);
	}

	private static final float DRAWER_WIDTH_RATIO = 0.8f;
	private static final int ANIMATION_DURATION = 250;

	private OnDrawerStateChangedListener mListener;
	private int mState;
	/** 0 closed .. 1 open */
	private float mOpenFraction;
	private ValueAnimator mAnimator;

	public DrawerHolderView(Context context) {
		super(context);
	}

	public DrawerHolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDrawerStateChangedListener(OnDrawerStateChangedListener l) {
		mListener = l;
	}

	public int getDrawerState() {
		return mState;
	}

	public void setDrawerState(final int state, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		// Opening marks the state at once. Closing leaves it at 1 until settle, so touches on the
		// content are still caught while the drawer slides shut.
		if (state == 1) {
			mState = 1;
		}
		if (mListener != null) {
			mListener.onDrawerStateChanged(this, state);
		}
		final float target = state == 1 ? 1f : 0f;
		// With no animation, or already at the target, the drawer jumps and settles synchronously,
		// within this call.
		if (!animate || mOpenFraction == target) {
			setOpenFraction(target);
			settle(state);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOpenFraction, target);
		// The duration scales with the distance left. For example, from 0.4 to open takes 250 ×
		// 0.6 = 150 ms.
		mAnimator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - mOpenFraction)));
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// An Animator calls onAnimationEnd after onAnimationCancel. The flag keeps a cancelled
			// run from settling, or from clearing mAnimator that a newer call now owns.
			private boolean mCanceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCanceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCanceled) {
					mAnimator = null;
					settle(state);
				}
			}
		});
		mAnimator.start();
	}

	private void settle(int state) {
		mState = state;
		if (mListener != null) {
			mListener.onDrawerStateSettled(this, state);
		}
	}

	/** Slides the children without a new layout pass. */
	private void setOpenFraction(float fraction) {
		mOpenFraction = fraction;
		if (getChildCount() == 0) {
			return;
		}
		View drawer = getChildAt(0);
		// For example, at 1000 px wide the drawer is 800 px. At fraction 0.5 every child moves 400
		// px right, showing the drawer's right half.
		float offset = drawer.getWidth() * fraction;
		// When fully closed, the drawer is hidden, so it takes no touches.
		drawer.setVisibility(fraction > 0 ? VISIBLE : INVISIBLE);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(offset);
		}
	}

	/** A touch on the content while the drawer is open closes the drawer. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only touches to the right of the drawer's visible edge are taken, so the drawer itself
		// stays usable.
		return mState == 1 && getChildCount() > 1
				&& ev.getX() > getChildAt(0).getWidth() * mOpenFraction;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState == 1 && event.getActionMasked() == MotionEvent.ACTION_UP) {
			setDrawerState(0, true);
		}
		// Events are consumed only while open. A closed drawer lets them fall through.
		return mState == 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			// The drawer gets 80% of the width; every later child gets the full width.
			int childWidth = i == 0 ? (int) (width * DRAWER_WIDTH_RATIO) : width;
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					exactHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}
		View drawer = getChildAt(0);
		// The drawer is laid out just off the left edge. It comes into view only through
		// translation.
		drawer.layout(-drawer.getMeasuredWidth(), 0, 0, drawer.getMeasuredHeight());
		for (int i = 1; i < getChildCount(); i++) {
			View content = getChildAt(i);
			content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		}
		// The offset depends on the drawer's width, which a new layout may change, so it is
		// applied again.
		setOpenFraction(mOpenFraction);
	}
}
