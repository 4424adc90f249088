/*
 * Draws the pull-up-to-load footer of a list and turns its parent's flex states into a load cycle.
 * While pulling, it switches between not-enough and enough states as the flexed height crosses the
 * trigger height, and the arrow rotates on each crossing. Releasing past the trigger keeps
 * trigger-height pixels as intrinsic height. Once the spring ends, it enters loading, starts a
 * frame-stepped progress drawable and calls the Pullable. notifyLoadHandled ends loading by
 * turning that intrinsic height back into a flexed part that springs away. Texts, drawables and
 * the trigger height come from the style that the pullableListViewFlexibleFootStyle theme
 * attribute names.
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

class LoadFootView extends FlexibleView {
	private static final String TAG = LoadFootView.class.getSimpleName();
	private static final boolean DEBUG = true;

	public static final int STATE_IDLE = 0;
	public static final int STATE_PULLING_NOT_ENOUGH = 1;
	public static final int STATE_PULLING_ENOUGH = 2;
	public static final int STATE_SPRING_BACK_NOT_ENOUGH = 3;
	public static final int STATE_SPRING_BACK_ENOUGH = 4;
	public static final int STATE_LOADING = 5;

	private static final long PROGRESS_CIRCLE = 1000;
	private static final int PROGRESS_FRAME_COUNT = 12;
	private static final long ROTATE_DRURATION = 125;

	private int mState = STATE_IDLE;

	private String mTextPullUpToLoad;
	private String mTextReleaseToLoad;
	private String mTextLoading;

	private int mArrowMarginRight;
	private Drawable mArrowDrawable;
	private int mArrowWidth;
	private int mArrowHeight;

	private RotateAnimationDrawable mProgressDrawable;
	private int mProgressWidth;
	private int mProgressHeight;

	private int mTriggerHeight;

	private Paint mTextPaint;
	private float mTextPullUpWidht;
	private float mTextReleaseWidth;
	private float mTextLoadingWidth;
	private float mTextWidth;
	private float mTextHeight;

	private Drawable mWidgetBackgroundDrawable;

	private Pullable mPullable;

	private Transformation mTransformation;
	private Animation mUpAnimation;
	private Animation mDownAnimation;

	private int mProgressNextFrame;
	/**
	 * Steps the progress drawable through 12 levels spread over the 0 to 10000 drawable level
	 * range, so frame 3 maps to 3 * 10000 / 12 = 2500. It reposts itself every 1000 / 12 = 83
	 * milliseconds until stopProgress removes it.
	 */
	private Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			int progress = mProgressNextFrame;
			mProgressNextFrame++;

			if (mProgressNextFrame == PROGRESS_FRAME_COUNT) {
				mProgressNextFrame = 0;
			}

			progress = progress * 10000 / PROGRESS_FRAME_COUNT;
			mProgressDrawable.setLevel(progress);
			mProgressDrawable.invalidateSelf();
			postDelayed(this, PROGRESS_CIRCLE / PROGRESS_FRAME_COUNT);
		}
	};

	public LoadFootView(Context context, Pullable pullable) {
		super(context, true);
		setWillNotDraw(false); // we manually sub draw our self. drawable + text
		mPullable = pullable;

		TypedValue typedValue = new TypedValue();
		// Resolves the theme attribute to a style resource and reads the FlexibleView styleable
		// values from that style.
		context.getTheme().resolveAttribute(
				R.attr.pullableListViewFlexibleFootStyle, typedValue, true);
		TypedArray a = context.obtainStyledAttributes(typedValue.resourceId,
				R.styleable.FlexibleView);

		TextAppearanceSpan span = null;
		int indexCount = a.getIndexCount();
		Drawable progress = null;
		int progressCycleMilliseconds = 0;
		int progressFrameCount = 0;
		boolean progressClockwise = false;
		// Only attributes present in the style are visited, so fields for absent ones keep their
		// defaults, null for texts and drawables and 0 for sizes.
		for (int i = 0; i < indexCount; ++i) {
			int index = a.getIndex(i);
			switch (index) {
			case R.styleable.FlexibleView_pullTriggerHeight:
				mTriggerHeight = a.getDimensionPixelSize(index, -1);
				break;

			case R.styleable.FlexibleView_pullTextPull:
				mTextPullUpToLoad = a.getText(index).toString();
				break;

			case R.styleable.FlexibleView_pullTextRelease:
				mTextReleaseToLoad = a.getText(index).toString();
				break;

			case R.styleable.FlexibleView_pullTextLoading:
				mTextLoading = a.getText(index).toString();
				break;

			case R.styleable.FlexibleView_pullTextAppearance:
				int textAppearance = a.getResourceId(index, 0);
				span = new TextAppearanceSpan(context, textAppearance);
				break;

			case R.styleable.FlexibleView_pullArrow:
				mArrowDrawable = a.getDrawable(index);
				break;

			case R.styleable.FlexibleView_pullArrowMarginRight:
				mArrowMarginRight = a.getDimensionPixelOffset(index, 0);
				break;

			case R.styleable.FlexibleView_pullBackground:
				mWidgetBackgroundDrawable = a.getDrawable(index);
				break;

			case R.styleable.FlexibleView_pullProgress:
				progress = a.getDrawable(index);
				break;
			case R.styleable.FlexibleView_pullProgressFrames:
				progressFrameCount = a.getInt(index, 0);
				break;
			case R.styleable.FlexibleView_pullProgressCycle:
				progressCycleMilliseconds = a.getInt(index, 0);
				break;
			case R.styleable.FlexibleView_pullProgressClockwise:
				progressClockwise = a.getBoolean(index, false);
				break;
			}
		}
		a.recycle();

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(false); // disable anti-aliasing
		if (span != null) {
			mTextPaint.setTextSize(span.getTextSize());
			mTextPaint.setColor(span.getTextColor().getDefaultColor());
		}

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(false); // disable anti-aliasing
		if (span != null) {
			mTextPaint.setTextSize(span.getTextSize());
			mTextPaint.setColor(span.getTextColor().getDefaultColor());
		}

		// Text widths are measured once; the bounds of a single capital letter give the height
		// used to center text vertically in onDraw.
		mTextPullUpWidht = mTextPaint.measureText(mTextPullUpToLoad);
		mTextReleaseWidth = mTextPaint.measureText(mTextReleaseToLoad);
		mTextLoadingWidth = mTextPaint.measureText(mTextLoading);
		Rect bounds = new Rect();
		mTextPaint.getTextBounds("A", 0, 1, bounds);
		mTextHeight = bounds.height();

		// The widest of the three texts fixes the arrow position, so the arrow does not shift when
		// the text changes.
		mTextWidth = Math.max(mTextLoadingWidth,
				Math.max(mTextPullUpWidht, mTextReleaseWidth));

		mTransformation = new Transformation();

		mArrowDrawable.setCallback(this);
		mArrowWidth = mArrowDrawable.getIntrinsicWidth();
		mArrowHeight = mArrowDrawable.getIntrinsicHeight();
		// Bounds start at the origin; onDraw places both drawables with canvas translations
		// instead.
		mArrowDrawable.setBounds(0, 0, mArrowWidth, mArrowHeight);

		mProgressDrawable = new RotateAnimationDrawable(progress, progressCycleMilliseconds, 
				progressFrameCount, progressClockwise);
		mProgressDrawable.setCallback(this);
		mProgressWidth = mProgressDrawable.getIntrinsicWidth();
		mProgressHeight = mProgressDrawable.getIntrinsicHeight();
		mProgressDrawable.setBounds(0, 0, mProgressWidth, mProgressHeight);

		// Both rotations pivot at the origin, and onDraw moves the canvas to the arrow center
		// before applying the matrix, so the arrow turns about its center. Down runs from 180 to
		// 360 degrees and up from 0 to 180.
		mUpAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0);
		mDownAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0);
		mUpAnimation.cancel();
		mDownAnimation.cancel();
	}

	@Override
	public void notifyLoadHandled() {
		// load finished.
		if (mState == STATE_LOADING) {
			onLoadDone();
		}
	}

	/**
	 * Only records the value; unlike setFlexState it triggers no callback and no redraw.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
		}
	}

	/**
	 * Current State
	 */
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
	 * Arrow callbacks count only while pulling and progress callbacks only while loading; a
	 * progress drawable that calls back outside loading is reset.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		boolean verifyDrawable = false;
		if (who == mArrowDrawable) {
			if (mState == STATE_PULLING_ENOUGH || mState == STATE_PULLING_NOT_ENOUGH) {
				verifyDrawable = true;
			}
		} else if (who == mProgressDrawable) {
			if (mState == STATE_LOADING) {
				verifyDrawable = true;
			}
			if (!verifyDrawable) {
				mProgressDrawable.reset();
			}
		} else {
			verifyDrawable = super.verifyDrawable(who);
		}
		return verifyDrawable;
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

	private void startProgress() {
		mProgressNextFrame = 0;
		post(mProgressRunnable);
	}

	private void stopProgress() {
		removeCallbacks(mProgressRunnable);
	}

	/**
	 * Runs on every flex step. Rising above the trigger height starts the down rotation, and
	 * falling back to it or below starts the up rotation; a flexed height equal to the trigger
	 * counts as not enough. Cancel and reset make each rotation restart from its first frame, and
	 * the posted invalidate draws that frame.
	 */
	@Override
	protected void onFlexedTo(int flexed) {
		switch (mState) {
		case STATE_PULLING_NOT_ENOUGH:
			if (flexed > mTriggerHeight) {
				setState(STATE_PULLING_ENOUGH);
				mDownAnimation.cancel();
				mDownAnimation.reset();
				mDownAnimation.setDuration(ROTATE_DRURATION);
				mDownAnimation.start();
				ViewCompat.postInvalidateOnAnimation(this);
			}
			break;
		case STATE_PULLING_ENOUGH:
			if (flexed <= mTriggerHeight) {
				setState(STATE_PULLING_NOT_ENOUGH);
				mUpAnimation.cancel();
				mUpAnimation.reset();
				mUpAnimation.setDuration(ROTATE_DRURATION);
				mUpAnimation.start();
				ViewCompat.postInvalidateOnAnimation(this);
			}
			break;
		}
	}

	/**
	 * Maps parent flex-state changes to footer states. Reaching idle after a spring past the
	 * trigger begins loading and notifies the Pullable; reaching idle from any footer state other
	 * than the three handled throws.
	 */
	@Override
	protected void onFlexStateChange() {
		switch (getFlexState()) {
		case FLEX_STATE_IDLE:
			if (mState == STATE_PULLING_NOT_ENOUGH || mState == STATE_SPRING_BACK_NOT_ENOUGH) {
				setState(STATE_IDLE);
			} else if (mState == STATE_SPRING_BACK_ENOUGH) {
				setState(STATE_LOADING);
				startProgress();
				mPullable.onPullTriggerLoad(this);
			} else {
				throw new IllegalStateException();
			}
			break;
		case FLEX_STATE_FLEXING:
			setState(STATE_PULLING_NOT_ENOUGH);
			break;
		case FLEX_STATE_SPRING:
			// Reached from endFlexing with the flex state already SPRING: with trigger 100 and
			// flexed 150, 100 pixels become intrinsic height and endFlexing then springs back only
			// the remaining 50.
			if (getFlexed() > mTriggerHeight) {
				setState(STATE_SPRING_BACK_ENOUGH);
				flexedGenerateIntrinsic(mTriggerHeight);
			} else {
				setState(STATE_SPRING_BACK_NOT_ENOUGH);
			}
			break;
		}
	}

	@Override
	public boolean isLoading() {
		return mState == STATE_LOADING;
	}

	/**
	 * With trigger 100, flexed 0 and intrinsic 100, the intrinsic height becomes 0 and flexed
	 * becomes 100. The view was idle, so this starts a spring, and because 100 is not above the
	 * trigger the footer passes through spring-back-not-enough to idle.
	 */
	protected void onLoadDone() {
		flexedGenerateIntrinsic(-mTriggerHeight);

		stopProgress();

		// Leaves the arrow matrix at 180 degrees; idle and spring states draw it that way until a
		// new pull animation overwrites it.
		mTransformation.getMatrix().reset();
		mTransformation.getMatrix().postRotate(180);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		final int triggerHeight = mTriggerHeight;

		// Skips the surplus height at the top; the background covers only the rest of the view.
		canvas.translate(0, getExpletiveHeight());
		mWidgetBackgroundDrawable.setBounds(0, 0, width, height
				- getExpletiveHeight());
		mWidgetBackgroundDrawable.draw(canvas);

		// Moves the origin to the horizontal center at half the trigger height, the vertical
		// middle of the text row.
		canvas.translate(width / 2, triggerHeight / 2);

		canvas.save();
		String text = null;
		float textWidth = 0;
		if (mState == STATE_LOADING) {
			text = mTextLoading;
			textWidth = -mTextLoadingWidth / 2;
		} else {
			// Outside loading, the text follows the flexed height against the trigger, matching
			// the arrow state.
			if (getFlexed() > mTriggerHeight) {
				text = mTextReleaseToLoad;
				textWidth = -mTextReleaseWidth / 2;
			} else {
				text = mTextPullUpToLoad;
				textWidth = -mTextPullUpWidht / 2;
			}
		}

		// Shifts left by half the chosen text width and down by half the letter height so the text
		// is centered on the origin.
		canvas.translate(textWidth, mTextHeight / 2);
		canvas.drawText(text, 0, 0, mTextPaint);
		canvas.restore();

		// Moves left of the widest text by half its width, half the arrow height and the right
		// margin; the arrow or progress drawable is centered on this point.
		canvas.translate(-(mTextWidth / 2 + mArrowHeight / 2 + mArrowMarginRight), 0);
		switch (mState) {
		case STATE_PULLING_NOT_ENOUGH:
		case STATE_PULLING_ENOUGH: {
			Animation animation = mState == STATE_PULLING_ENOUGH ? mDownAnimation : mUpAnimation;
			// The animation fixes its start time on the first getTransformation call after start,
			// so the rotation keeps consistent timing as long as every call passes the same wall
			// clock; more frames are requested while it runs.
			boolean more = animation.getTransformation(Calendar.getInstance().getTimeInMillis(), 
					mTransformation);
			if (more) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
			// fall through: draw the arrow with the current transformation
		case STATE_IDLE:
		case STATE_SPRING_BACK_NOT_ENOUGH:
		case STATE_SPRING_BACK_ENOUGH:
			canvas.concat(mTransformation.getMatrix());
			canvas.translate(-mArrowWidth / 2, -mArrowHeight / 2);
			mArrowDrawable.draw(canvas);
			break;
		case STATE_LOADING:
			canvas.translate(-mProgressWidth / 2, -mProgressHeight / 2);
			mProgressDrawable.draw(canvas);
			break;
		}
	}
}
