/*
 * Pull-to-refresh header drawn on a FlexibleView: a centered prompt text plus either a rotating
 * arrow or a stepped progress drawable. Its style, texts and drawables come from the theme's
 * pullableListViewFlexibleHeadStyle. onFlexStateChange turns FlexibleView flex states into the
 * STATE_* values. Springing back from beyond mTriggerHeight ends in STATE_REFRESHING, which starts
 * the progress loop and calls the Pullable's onPullTriggerLoad. onFlexedTo flips the arrow
 * whenever a drag crosses the trigger height. notifyLoadHandled ends the refresh through
 * onRefreshDone.
 */
package com.nordatra.baiducam.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import com.nordatra.baiducam.R;

import java.util.Calendar;

class RefreshHeadView extends FlexibleView {
	private static final String TAG = RefreshHeadView.class.getSimpleName();

	/**
	 * Refresh states; onFlexStateChange and onFlexedTo move between them, and onDraw and
	 * verifyDrawable pick what to show from them.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_PULLING_NOT_ENOUGH = 1;
	public static final int STATE_PULLING_ENOUGH = 2;
	public static final int STATE_SPRING_BACK_NOT_ENOUGH = 3;
	public static final int STATE_SPRING_BACK_ENOUGH = 4;
	public static final int STATE_REFRESHING = 5;

	/**
	 * Duration in ms of each arrow flip.
	 */
	private static final long ROTATE_DRURATION = 125;
	/**
	 * One progress revolution in ms; with 12 frames, each step is posted 1000 / 12 = 83 ms apart.
	 */
	private static final long PROGRESS_CIRCLE = 1000;
	private static final int PROGRESS_FRAME_COUNT = 12; // 进度动画分解的帧数

	private Pullable mPullable;

	private int mState = STATE_IDLE;

	private int mTriggerHeight; // 拉动到此高度时松手，触发加载
	private Transformation mTransformation;
	private Drawable mArrowDrawable;
	private String mTextPullDownToRefresh;
	private String mTextReleaseToRefresh;
	private String mTextRefreshing;
	private float mTextHeight;
	private float mTextWidth;
	private float mTextPullDownWidht;
	private float mTextReleaseWidth;
	private float mTextRefreshingWidth;
	private int mArrowWidth;
	private int mArrowHeight;
	private int mArrowMarginRight;
	private Animation mUpAnimation;
	private Animation mDownAnimation;
	private RotateAnimationDrawable mProgressDrawable;
	private int mProgressWidth;
	private int mProgressHeight;
	private Paint mTextPaint;
	private int mProgressNextFrame; // 进度动画，每次前进一帧

	public RefreshHeadView(Context context, Pullable pullable) {
		super(context, false);
		
		// Needed so onDraw runs for this view.
		setWillNotDraw(false);
		
		mPullable = pullable;

		TypedValue value = new TypedValue();
		// Resolves the theme attribute to a style resource and reads its FlexibleView attributes;
		// the loop visits only attributes the style actually sets.
		context.getTheme().resolveAttribute(R.attr.pullableListViewFlexibleHeadStyle, value, true);
		TypedArray a = context.obtainStyledAttributes(value.resourceId, R.styleable.FlexibleView);
		final int count = a.getIndexCount();
		TextAppearanceSpan textAppearanceSpan = null;
		Drawable progressDrawable = null;
		int progressCycleMilliseconds = 0;
		int progressFrameCount = 0;
		boolean progressClockwise = false;
		for (int i = 0; i < count; i++) {
			int index = a.getIndex(i);
			switch (index) {
			case R.styleable.FlexibleView_pullTriggerHeight:
				mTriggerHeight = a.getDimensionPixelSize(index, -1);
				break;
			case R.styleable.FlexibleView_pullArrowMarginRight:
				mArrowMarginRight = a.getDimensionPixelOffset(index, 0);
				break;
			case R.styleable.FlexibleView_pullTextPull:
				mTextPullDownToRefresh = a.getText(index).toString();
				break;
			case R.styleable.FlexibleView_pullTextRelease:
				mTextReleaseToRefresh = a.getText(index).toString();
				break;
			case R.styleable.FlexibleView_pullTextLoading:
				mTextRefreshing = a.getText(index).toString();
				break;
			case R.styleable.FlexibleView_pullArrow:
				mArrowDrawable = a.getDrawable(index);
				break;
			case R.styleable.FlexibleView_pullBackground:
				setBackgroundDrawable(a.getDrawable(index));
				break;
			case R.styleable.FlexibleView_pullTextAppearance:
				int textAppearance = a.getResourceId(index, 0);
				textAppearanceSpan = new TextAppearanceSpan(context, textAppearance);
				break;
			case R.styleable.FlexibleView_pullProgress:
				progressDrawable = a.getDrawable(index);
				break;
			case R.styleable.FlexibleView_pullProgressCycle:
				progressCycleMilliseconds = a.getInt(index, 0);
				break;
			case R.styleable.FlexibleView_pullProgressFrames:
				progressFrameCount = a.getInt(index, 0);
				break;
			case R.styleable.FlexibleView_pullProgressClockwise:
				progressClockwise = a.getBoolean(index, false);
				break;
			}
		}
		// The TypedArray is recycled once every attribute has been copied out.
		a.recycle();

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(false);
		if (textAppearanceSpan != null) {
			mTextPaint.setTextSize(textAppearanceSpan.getTextSize());
			mTextPaint.setColor(textAppearanceSpan.getTextColor().getDefaultColor());
		}
		// Widths are measured once. mTextWidth is the widest of the three texts, so the arrow is
		// placed left of the longest text and does not move when the prompt changes.
		mTextPullDownWidht = mTextPaint.measureText(mTextPullDownToRefresh);
		mTextReleaseWidth = mTextPaint.measureText(mTextReleaseToRefresh);
		mTextRefreshingWidth = mTextPaint.measureText(mTextRefreshing);
		Rect r = new Rect();
		// The height of "A" serves as the text height when centering the baseline in onDraw.
		mTextPaint.getTextBounds("A", 0, 1, r);
		mTextHeight = r.height();
		mTextWidth = Math.max(mTextRefreshingWidth, Math.max(mTextPullDownWidht, mTextReleaseWidth));

		mTransformation = new Transformation();

		// With this view as callback, the drawables' invalidations reach invalidateDrawable below.
		mArrowDrawable.setCallback(this);
		mArrowWidth = mArrowDrawable.getIntrinsicWidth();
		mArrowHeight = mArrowDrawable.getIntrinsicHeight();
		mArrowDrawable.setBounds(0, 0, mArrowWidth, mArrowHeight);

		mProgressDrawable = new RotateAnimationDrawable(progressDrawable, progressCycleMilliseconds, progressFrameCount, progressClockwise);
		mProgressDrawable.setCallback(this);
		mProgressWidth = mProgressDrawable.getIntrinsicWidth();
		mProgressHeight = mProgressDrawable.getIntrinsicHeight();
		mProgressDrawable.setBounds(0, 0, mProgressWidth, mProgressHeight);

		// The up rotation goes 0 to 180 degrees and the down rotation 180 to 360. Both are
		// cancelled so neither runs until onFlexedTo starts one.
		mUpAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0);
		mDownAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0);
		mUpAnimation.cancel();
		mDownAnimation.cancel();
	}

	@Override
	public void notifyLoadHandled() {
		// Ignored unless a refresh is running.
		if (mState == STATE_REFRESHING) {
			onRefreshDone();
		}
	}

	private void setState(int state) {
		if (mState != state) {
			mState = state;
		}
	}

	public int getState() {
		return mState;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (mArrowDrawable.isStateful()) {
			mArrowDrawable.setState(getDrawableState());
		}

		if (mProgressDrawable.isStateful()) {
			mProgressDrawable.setState(getDrawableState());
		}
	}

	/**
	 * The arrow counts as drawn only while pulling and the progress drawable only while
	 * refreshing; any other check resets the progress drawable.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		boolean result = false;
		if (who == mArrowDrawable) {
			result = mState == STATE_PULLING_ENOUGH || mState == STATE_PULLING_NOT_ENOUGH;
		} else if (who == mProgressDrawable) {
			result = mState == STATE_REFRESHING;
			if (!result) {
				mProgressDrawable.reset();
			}
		} else {
			result = super.verifyDrawable(who);
		}
		return result;
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (drawable == mArrowDrawable) {
			invalidate();
		} else if (drawable == mProgressDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	private Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// Level = frame × 10000 / 12; for example, frame 3 gives 2500. After frame 11 the
			// counter wraps to 0, and the runnable reposts itself until stopProgress removes it.
			final int level = mProgressNextFrame++ * 10000 / PROGRESS_FRAME_COUNT;
			if (mProgressNextFrame == PROGRESS_FRAME_COUNT) {
				mProgressNextFrame = 0;
			}
			mProgressDrawable.setLevel(level);
			mProgressDrawable.invalidateSelf();
			long delay = PROGRESS_CIRCLE / PROGRESS_FRAME_COUNT;
			postDelayed(this, delay);
		}
	};

	private void startProgress() {
		mProgressNextFrame = 0;
		post(mProgressRunnable);
	}

	private void stopProgress() {
		removeCallbacks(mProgressRunnable);
	}

	@Override
	protected void onFlexedTo(int flexed) {
		switch (mState) {
		case STATE_PULLING_NOT_ENOUGH:
			// Going above the trigger height starts the up flip; a value exactly equal to it still
			// counts as not enough.
			if (flexed > mTriggerHeight) {
				setState(STATE_PULLING_ENOUGH);
				mUpAnimation.cancel();
				mUpAnimation.reset();
				mUpAnimation.setDuration(ROTATE_DRURATION);
				mUpAnimation.start();
				ViewCompat.postInvalidateOnAnimation(this);
			}
			break;
		case STATE_PULLING_ENOUGH:
			if (flexed <= mTriggerHeight) {
				setState(STATE_PULLING_NOT_ENOUGH);
				mDownAnimation.cancel();
				mDownAnimation.reset();
				mDownAnimation.setDuration(ROTATE_DRURATION);
				mDownAnimation.start();
				ViewCompat.postInvalidateOnAnimation(this);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onFlexStateChange() {
		switch (getFlexState()) {
		// The idle flex state is the end of a spring-back: a release past the trigger starts the
		// refresh and calls onPullTriggerLoad. Any other state throws.
		case FLEX_STATE_IDLE:
			// A drag released short of the trigger, or a finished short spring-back, returns the
			// header to idle.
			if (mState == STATE_PULLING_NOT_ENOUGH 
					|| mState == STATE_SPRING_BACK_NOT_ENOUGH) {
				setState(STATE_IDLE);
			} else if (mState == STATE_SPRING_BACK_ENOUGH) {
				setState(STATE_REFRESHING);
				startProgress();
				mPullable.onPullTriggerLoad(this);
			} else {
				throw new IllegalStateException();
			}
			break;
		case FLEX_STATE_FLEXING:
			// Every new drag starts below the trigger; onFlexedTo promotes it once the trigger is
			// passed.
			setState(STATE_PULLING_NOT_ENOUGH);
			break;
		case FLEX_STATE_SPRING:
			// A release past the trigger passes +mTriggerHeight to flexedGenerateIntrinsic, and
			// onRefreshDone later passes the same amount negated.
			if (getFlexed() > mTriggerHeight) {
				setState(STATE_SPRING_BACK_ENOUGH);
				flexedGenerateIntrinsic(mTriggerHeight);
			} else {
				setState(STATE_SPRING_BACK_NOT_ENOUGH);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isLoading() {
		return mState == STATE_REFRESHING;
	}

	/**
	 * Resetting the matrix makes the arrow draw unrotated on the next pull.
	 */
	protected void onRefreshDone() {
		flexedGenerateIntrinsic(-mTriggerHeight);
		stopProgress();
		mTransformation.getMatrix().reset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

		final int triggerHeight = mTriggerHeight;
		// Example: height 300 and trigger 100 put the origin at y = 250, the middle of the bottom
		// trigger-height band.
		canvas.translate(width / 2, height - triggerHeight / 2); // 移动到有效区的中心

		String text;
		float x;
		canvas.save();
		if (mState == STATE_REFRESHING) {
			text = mTextRefreshing;
			x = -mTextRefreshingWidth / 2.0f;
		} else if (getFlexed() + getIntrinsicHeight() > mTriggerHeight) {
			text = mTextReleaseToRefresh;
			x = -mTextReleaseWidth / 2.0f;
		} else {
			text = mTextPullDownToRefresh;
			x = -mTextPullDownWidht / 2.0f;
		}
		canvas.translate(x, mTextHeight / 2.0f);
		canvas.drawText(text, 0, 0, mTextPaint);
		canvas.restore();

		// Moves left by half the widest text, half the arrow height and the arrow margin to reach
		// the arrow's center.
		canvas.translate(-(mTextWidth / 2.0f + mArrowHeight / 2 + mArrowMarginRight), 0);
		boolean hasMore = false;
		switch (mState) {
		case STATE_PULLING_NOT_ENOUGH:
		case STATE_PULLING_ENOUGH:
			// With no break, the animation step computed here falls through to the shared arrow
			// drawing below it.
			hasMore = (mState == STATE_PULLING_ENOUGH ? mUpAnimation : mDownAnimation).getTransformation(Calendar.getInstance()
					.getTimeInMillis(), mTransformation);
			if (hasMore) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		case STATE_IDLE:
		case STATE_SPRING_BACK_NOT_ENOUGH:
		case STATE_SPRING_BACK_ENOUGH:
			// In idle and spring-back states the matrix keeps its last value, so the arrow stays
			// at its last rotation.
			canvas.concat(mTransformation.getMatrix());
			canvas.translate(-mArrowWidth / 2, -mArrowHeight / 2);
			mArrowDrawable.draw(canvas);
			break;
		case STATE_REFRESHING:
			// The progress drawable is centered on the same point the arrow uses.
			canvas.translate(-mProgressWidth / 2, -mProgressHeight / 2);
			mProgressDrawable.draw(canvas);
			break;
		default:
			break;
		}
	}
}
