/*
 * Wraps one scrolling list, either an AbsListView or a RecyclerView, and adds a pull-down header
 * above it, shown by scrolling this view to a negative Y offset. onInterceptTouchEvent spots a
 * downward drag that starts while the list is at its top. onTouchEvent then feeds finger movement
 * to performDrag, which scrolls the view and moves between the two pulling states. On release,
 * changeState starts a Scroller spring-back that computeScroll steps each frame; it ends either in
 * IDLE or in REFRESHING, which notifies the listener until completeLoad is called. onDraw paints
 * the header, and run() steps the arrow's rotation animation frame by frame.
 */
package com.nordatra.baiducam.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Scroller;

import com.nordatra.baiducam.R;

/**
 * Implements Runnable so that run() can be posted to each animation frame to advance the arrow
 * rotation; the header is not a child view but is painted in onDraw in the area above the child.
 */
@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class PullHolderView extends ViewGroup implements Runnable {


    // Sentinel for "no pointer tracked"; while it is set, both touch handlers ignore every event
    // except ACTION_DOWN, so one rejected gesture stays ignored until the next finger-down.
    private static final int INVALID_POINTER_ID = -1;

    // Pull distance in pixels past which releasing starts a refresh; it is also the offset the
    // header stays at while refreshing, since the spring-back targets -mTriggerHeight.
    private int mTriggerHeight;
    // Largest pull allowed, in pixels: performDrag clamps scrollY to [-mHeadHeight, 0], and the
    // header background gets this height.
    private int mHeadHeight;
    private int mArrowMarginRight;

    // Usual flow: IDLE, then PULLING_NOT_ENOUGH and PULLING_ENOUGH while dragging; on release
    // SPRING_BACK_ENOUGH then REFRESHING, or SPRING_BACK_NOT_ENOUGH then IDLE; completeLoad takes
    // REFRESHING back through SPRING_BACK_NOT_ENOUGH to IDLE.
    public static final int STATE_IDLE = 0;
    public static final int STATE_PULLING_NOT_ENOUGH = 1;
    public static final int STATE_PULLING_ENOUGH = 2;
    public static final int STATE_SPRING_BACK_NOT_ENOUGH = 3;
    public static final int STATE_SPRING_BACK_ENOUGH = 4;
    public static final int STATE_REFRESHING = 5;
    private int mState = STATE_IDLE;

    // Milliseconds for the 180-degree arrow flip.
    private static final int ARROW_ROTATE_DURATION = 125;
    // Milliseconds for the Scroller spring-back, whatever the distance.
    private static final int SPRING_BACK_DURATION = 125;
    // Finger movement is halved before it scrolls the header, so a 100px drag moves it 50px.
    private static final float GROW_FACTOR = 0.5f;
    // Converted to pixels with the display density in the constructor.
    private static final int PULL_HEAD_HEIGHT = 180; // dp


    // Drawn in place of the arrow only while the state is REFRESHING.
    private RotateAnimationDrawable mProgressDrawable;
    private Drawable mArrowDrawable;
    private Drawable mHeadBackgroundDrawable;

    private int mProgressWidth;
    private int mProgressHeight;
    private int mArrowWidth;
    private int mArrowHeight;

    private String mTextPullDownToRefresh;
    private String mTextReleaseToRefresh;
    private String mTextRefreshing;

    private Paint mTextPaint;
    private int mTextAppearanceRes;
    // Label widths measured once so onDraw can center text without measuring again.
    private float mTextPullDownToRefreshWidth;
    private float mTextReleaseToRefreshWidth;
    private float mTextRefreshingWidth;

    // Widest of the three labels; onDraw places the arrow relative to it, so the arrow stays put
    // when the label changes.
    private float mMaxTextWidth;
    // Label shown now, with its measured width below; changeState keeps the two in step.
    private String mCrrText;
    private float mCrrTextWidth;

    // Up turns 0 to 180 degrees and down turns 180 to 360, so each starts where the other ends.
    private Animation mUpAnimation;
    private Animation mDownAnimation;
    // Whichever rotation run() is stepping; mTransformation receives its matrix, which onDraw
    // applies to the arrow.
    private Animation mCrrAnimation;
    private Transformation mTransformation;
    // Drives the spring-back; computeScroll reads it on each frame.
    private Scroller mScroller;

    private OnPullDownToLoadListener mOnPullDownToLoadListener;

    private int mTouchSlop;

    // Pointer being tracked; it is switched when fingers are added or lifted.
    private int mActivePointerId;
    // Start of the gesture, used for the touch-slop distance and direction tests.
    private float mInitX;
    private float mInitY;
    // Previous sample, used for per-move deltas; performDrag also shifts mLastY to carry rounding
    // left-overs.
    private float mLastX;
    private float mLastY;
    // Latched once a move past the slop is mainly vertical, so later moves in
    // onInterceptTouchEvent skip the slop and direction test and only wait for a downward step.
    private boolean mIsVerticalDrag;

    // True from the moment a pull starts until ACTION_UP or ACTION_CANCEL reaches onTouchEvent.
    private boolean mIsBeingDragged;
    // Chosen in addView from the child's type; it reports whether the list is scrolled to its top.
    private ScrollToTopDetector mScrollToTopDetector;

    // Square root easing: fast at first, slowing near the end; half the duration already covers
    // about 0.707 of the distance.
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            return (float) Math.sqrt(input);
        }
    };

    public PullHolderView(Context context) {
        this(context, null);
    }

    public PullHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.RedPullHolderView);
    }

    // The style must supply pullArrow, as mArrowDrawable is used below without a null check;
    // attributes left out keep the field defaults.
    public PullHolderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // A ViewGroup skips onDraw by default, and the header is drawn only in onDraw.
        setWillNotDraw(false);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();

        // Falls back to the pullHeadStyle theme attribute when no style attribute is given;
        // defStyleRes is RedPullHolderView when the three-argument constructor is used.
        @SuppressWarnings("ResourceType") int defStyle = defStyleAttr != 0 ? defStyleAttr : R.attr.pullHeadStyle;
        float scale = getResources().getDisplayMetrics().density;
        // dp to px, rounded: a density of 2.0 gives 360px, and 1.5 gives 270.5, truncated to 270.
        mHeadHeight = (int) (scale * PULL_HEAD_HEIGHT + 0.5f);
        Drawable progressDrawable = null;
        int progressCycleMilliseconds = 0;
        int progressFrameCount = 0;
        boolean progressClockwise = false;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullHolderView, defStyle, defStyleRes);
        final int attributeCount = a.getIndexCount();
        // Loops over only the attributes actually set, so each case runs just for values present
        // in XML or in the styles.
        for (int i = 0; i < attributeCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.PullHolderView_pullTriggerHeight:
                    mTriggerHeight = a.getDimensionPixelSize(attr, -1);
                    break;

                case R.styleable.PullHolderView_pullArrowMarginRight:
                    mArrowMarginRight = a.getDimensionPixelOffset(attr, 0);
                    break;

                case R.styleable.PullHolderView_pullTextPull:
                    // A missing text becomes an empty string, so measureText and drawText get a
                    // non-null value.
                    if (a.getText(attr) == null) {
                        mTextPullDownToRefresh = "";
                    } else {
                        mTextPullDownToRefresh = a.getText(attr).toString();
                    }
                    break;

                case R.styleable.PullHolderView_pullTextRelease:
                    if (a.getText(attr) == null) {
                        mTextReleaseToRefresh = "";
                    } else {
                        mTextReleaseToRefresh = a.getText(attr).toString();
                    }
                    break;

                case R.styleable.PullHolderView_pullTextLoading:
                    if (a.getText(attr) == null) {
                        mTextRefreshing = "";
                    } else {
                        mTextRefreshing = a.getText(attr).toString();
                    }
                    break;

                case R.styleable.PullHolderView_pullArrow:
                    mArrowDrawable = a.getDrawable(attr);
                    break;

                case R.styleable.PullHolderView_pullBackground:
                    mHeadBackgroundDrawable = a.getDrawable(attr);
                    break;

                case R.styleable.PullHolderView_pullTextAppearance:
                    mTextAppearanceRes = a.getResourceId(attr, 0);
                    break;

                case R.styleable.PullHolderView_pullProgress:
                    progressDrawable = a.getDrawable(attr);
                    break;

                case R.styleable.PullHolderView_pullProgressCycle:
                    progressCycleMilliseconds = a.getInt(attr, 0);
                    break;

                case R.styleable.PullHolderView_pullProgressFrames:
                    progressFrameCount = a.getInt(attr, 0);
                    break;

                case R.styleable.PullHolderView_pullProgressClockwise:
                    progressClockwise = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();

        // The callback lets the drawable reach invalidateDrawable; bounds sit at the origin
        // because onDraw moves the canvas to place it.
        mArrowDrawable.setCallback(this);
        mArrowWidth = mArrowDrawable.getIntrinsicWidth();
        mArrowHeight = mArrowDrawable.getIntrinsicHeight();
        mArrowDrawable.setBounds(0, 0, mArrowWidth, mArrowHeight);

        // The pivot is the drawable's origin; onDraw applies the matrix before shifting the arrow
        // by half its size, so the turn happens about the arrow's center.
        mUpAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0f, RotateAnimation.RELATIVE_TO_SELF, 0f);
        mDownAnimation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0f, RotateAnimation.RELATIVE_TO_SELF, 0f);
        mUpAnimation.setDuration(ARROW_ROTATE_DURATION);
        mDownAnimation.setDuration(ARROW_ROTATE_DURATION);

        // The progress image is wrapped with the cycle length, frame count and direction read
        // above; its callback routes redraws to invalidateDrawable.
        mProgressDrawable = new RotateAnimationDrawable(progressDrawable, progressCycleMilliseconds, progressFrameCount, progressClockwise);
        mProgressDrawable.setCallback(this);
        mProgressWidth = mProgressDrawable.getIntrinsicWidth();
        mProgressHeight = mProgressDrawable.getIntrinsicHeight();
        mProgressDrawable.setBounds(0, 0, mProgressWidth, mProgressHeight);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        // Takes size, color, family and style from the text appearance resource.
        TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(getContext(), mTextAppearanceRes);
        mTextPaint.setTextSize(textAppearanceSpan.getTextSize());
        mTextPaint.setColor(textAppearanceSpan.getTextColor().getDefaultColor());
        mTextPaint.setTypeface(Typeface.create(textAppearanceSpan.getFamily(), textAppearanceSpan.getTextStyle()));

        mTextPullDownToRefreshWidth = mTextPaint.measureText(mTextPullDownToRefresh);
        mTextReleaseToRefreshWidth = mTextPaint.measureText(mTextReleaseToRefresh);
        mTextRefreshingWidth = mTextPaint.measureText(mTextRefreshing);

        // For example, widths of 120, 150 and 90 give 150.
        mMaxTextWidth = Math.max(mTextPullDownToRefreshWidth, Math.max(mTextReleaseToRefreshWidth, mTextRefreshingWidth));

        mCrrText = mTextPullDownToRefresh;
        mCrrTextWidth = mTextPullDownToRefreshWidth;

        mTransformation = new Transformation();
        mScroller = new Scroller(context, sInterpolator);
    }

    public void setOnPullDownToLoadListener(OnPullDownToLoadListener listener) {
        mOnPullDownToLoadListener = listener;
    }

    // Every child gets MATCH_PARENT in both directions, whatever the XML says; onMeasure then
    // bounds it by this view's inner size.
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return generateLayoutParams((AttributeSet) null);
    }

    // The detector is picked after the child is added; any type other than AbsListView or
    // RecyclerView throws.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if (child instanceof AbsListView) {
            mScrollToTopDetector = new AbsListViewScrollToTopDetector((AbsListView) child);
        } else if (child instanceof RecyclerView) {
            mScrollToTopDetector = new RecyclerViewScrollToTopDetector((RecyclerView) child);
        } else {
            throw new UnsupportedOperationException("Could not adding an unsupported child with class : " + child.getClass());
        }
    }

    public int getState() {
        return mState;
    }

    // True from the start of a refresh until completeLoad begins the spring-back.
    public boolean isWaitingComplete() {
        return getState() == STATE_REFRESHING;
    }

    /**
     * End the load.
     */
    public void completeLoad() {
        // Has no effect in other states; from REFRESHING it scrolls back to 0, and computeScroll
        // then moves to IDLE.
        if (mState == STATE_REFRESHING) {
            changeState(STATE_SPRING_BACK_NOT_ENOUGH);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes this view first so the child can be bounded by its measured size less padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();
        if (count > 1) {
            throw new IllegalStateException("PullHoldView should has only one child.");
        }
        if (count > 0) {
            final View child = getChildAt(0);

            final int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            final int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            // AT_MOST allows the child to be smaller than the space given; onLayout uses the
            // child's own measured size.
            final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST);
            final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);

            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) return;

        int left = getPaddingLeft();
        int top = getPaddingTop();

        View child = getChildAt(0);
        // The child sits at the padding corner; the header needs no space here because it is
        // reached by scrolling to negative Y.
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mHeadBackgroundDrawable != null) {
            // Header background: full width and mHeadHeight tall, drawn from y = -mHeadHeight in
            // onDraw.
            mHeadBackgroundDrawable.setBounds(0, 0, w, mHeadHeight);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Passes the request up without calling super, so this view never records it; a child's
        // disallow request therefore does not stop the pull from being intercepted.
        getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void changeState(int state) {
        // Returns early when the state is unchanged, so performDrag can call this on every move
        // without restarting the arrow flip.
        if (state == mState) return;
        int fromSta = mState;
        mState = state;
        switch (mState) {
            case STATE_IDLE: {
                mCrrText = mTextPullDownToRefresh;
                mCrrTextWidth = mTextPaint.measureText(mCrrText);

                // Back to the unrotated arrow for the next pull.
                mTransformation.getMatrix().reset();
                break;
            }

            case STATE_PULLING_NOT_ENOUGH: {
                // Only a drop back from PULLING_ENOUGH flips the arrow; coming from IDLE leaves it
                // as it is.
                if (fromSta == STATE_PULLING_ENOUGH) {
                    mCrrText = mTextPullDownToRefresh;
                    mCrrTextWidth = mTextPaint.measureText(mCrrText);

                    mTransformation.getMatrix().reset();
                    // Holds the arrow at 180 degrees until run() applies the first frame of the
                    // down rotation, so it does not snap back to 0 first.
                    mTransformation.getMatrix().postRotate(180);

                    {
                        // Cancels any flip in progress, then restarts the chosen one and posts
                        // run() for the next frame.
                        mDownAnimation.cancel();
                        mUpAnimation.cancel();
                        mCrrAnimation = mDownAnimation;
                        mCrrAnimation.reset();
                        mCrrAnimation.start();
                        ViewCompat.postOnAnimation(this, this);
                    }
                }

                break;
            }

            case STATE_PULLING_ENOUGH: {
                mCrrText = mTextReleaseToRefresh;
                mCrrTextWidth = mTextPaint.measureText(mCrrText);

                // Matches the up rotation's start angle until the first frame is applied.
                mTransformation.getMatrix().reset();

                {
                    mDownAnimation.cancel();
                    mUpAnimation.cancel();
                    mCrrAnimation = mUpAnimation;
                    mCrrAnimation.reset();
                    mCrrAnimation.start();
                    ViewCompat.postOnAnimation(this, this);
                }
                break;
            }

            case STATE_SPRING_BACK_NOT_ENOUGH:
            case STATE_SPRING_BACK_ENOUGH: {
                int scrollY = getScrollY();
                int dy = 0;
                // Worked example: scrollY -300 with a trigger of 200 gives dy 100 and stops at
                // -200 for ENOUGH; NOT_ENOUGH gives dy 300 and stops at 0.
                if (mState == STATE_SPRING_BACK_ENOUGH) {
                    dy = -mTriggerHeight - scrollY;
                } else {
                    dy = 0 - scrollY;
                }
                mScroller.startScroll(0, scrollY, 0, dy, SPRING_BACK_DURATION);
                // Redrawing calls computeScroll, which moves the scroll along and, once the
                // Scroller ends, switches to the next state.
                ViewCompat.postInvalidateOnAnimation(this);
                break;
            }

            case STATE_REFRESHING: {
                mCrrText = mTextRefreshing;
                mCrrTextWidth = mTextPaint.measureText(mCrrText);

                // Starts the spinner; verifyDrawable lets its frames through only while the state
                // is REFRESHING.
                mProgressDrawable.start();

                if (mOnPullDownToLoadListener != null) {
                    // Called inside changeState, which here runs from computeScroll during
                    // drawing; the listener should call completeLoad when loading is done.
                    mOnPullDownToLoadListener.OnPullDownToLoad(this);
                }
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning false once refreshing has ended means View.scheduleDrawable drops the
        // spinner's next frame, so its cycle stops; it is reset for the next refresh.
        if (who == mProgressDrawable) {
            if (mState == STATE_REFRESHING) {
                return true;
            } else {
                mProgressDrawable.reset();
                return false;
            }
        } else {
            return super.verifyDrawable(who);
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The spinner's bounds are at the origin and do not match where onDraw puts it, so the
        // whole view is invalidated.
        if (drawable == mProgressDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int scrollY = getScrollY();
        // Nothing to show when the header is fully hidden.
        if (scrollY == 0) return;

        int w = getWidth();
        canvas.save();
        // With scrollY negative, the area from -mHeadHeight to 0 is visible above the child; the
        // background is drawn from there.
        canvas.translate(0, -mHeadHeight);
        if (mHeadBackgroundDrawable != null) {
            mHeadBackgroundDrawable.draw(canvas);
        }

        // The net origin is horizontally centered and mTriggerHeight/2 above the child's top, the
        // middle of the trigger band.
        canvas.translate(w / 2, mHeadHeight - mTriggerHeight / 2);

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // The baseline offset of leading minus half of (bottom + top) centers the glyphs
        // vertically on the origin.
        canvas.drawText(mCrrText, -mCrrTextWidth / 2, fontMetrics.leading - (fontMetrics.bottom + fontMetrics.top) / 2, mTextPaint);

        // Arrow center: for example a widest label of 200, an arrow of 40 and a margin of 16 put
        // it 100 + 20 + 16 = 136px left of center.
        canvas.translate(-(mMaxTextWidth / 2 + mArrowWidth / 2 + mArrowMarginRight), 0);
        if (mState != STATE_REFRESHING) {
            // The rotation matrix is applied about the arrow center before the half-size shift.
            canvas.concat(mTransformation.getMatrix());
            canvas.translate(-mArrowWidth / 2, -mArrowHeight / 2);
            mArrowDrawable.draw(canvas);
        } else {
            canvas.translate(-mProgressWidth / 2, -mProgressHeight / 2);
            mProgressDrawable.draw(canvas);
        }

        canvas.restore();
    }

    // Returns whether the scroll moved; a positive dy (finger moving down) makes scrollY more
    // negative.
    private boolean performDrag(float dx, float dy) {
        // Truncates toward zero: dy 3 gives 1, and dy 1 gives 0.
        int dyInt = (int) (dy * GROW_FACTOR); // int part of dy*factor
        int scrollY = getScrollY();

        boolean mDoubleHandle = false;
        if (dyInt != 0) {
            scrollY = scrollY - dyInt;
            // Clamps to the header range; at either limit the left-over is dropped rather than
            // carried forward.
            if (scrollY <= -mHeadHeight) {
                scrollY = -mHeadHeight;
                mDoubleHandle = true;
            } else if (scrollY >= 0) {
                scrollY = 0;
                mDoubleHandle = true;
            }
        }

        if (!mDoubleHandle) {
            // Carries the unused part of dy: for dy 3, dyInt 1 used up 2, so mLastY drops by 1 and
            // the next delta is one larger. For dy 1, the whole 1 carries.
            float ratio = dyInt / GROW_FACTOR;
            float ratioFloat = dy - ratio; // part of dy not consumed by dyInt
            mLastY -= ratioFloat;
        }

        boolean result = getScrollY() != scrollY;
        if (result) {
            scrollTo(0, scrollY);
            // Below the trigger, for example scrollY -250 with a trigger of 200, the state becomes
            // PULLING_ENOUGH; otherwise it becomes PULLING_NOT_ENOUGH.
            changeState(scrollY < -mTriggerHeight ? STATE_PULLING_ENOUGH : STATE_PULLING_NOT_ENOUGH);
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int action = ev.getActionMasked();
        // Only DOWN, or events while a pointer is tracked, are looked at; after the gesture is
        // rejected the child gets everything else.
        if (action == MotionEvent.ACTION_DOWN || mActivePointerId != INVALID_POINTER_ID) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mActivePointerId = ev.getPointerId(0);
                    mIsVerticalDrag = false;
                    mInitX = mLastX = ev.getX();
                    mInitY = mLastY = ev.getY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float moveX = ev.getX(pointerIndex);
                    final float moveY = ev.getY(pointerIndex);
                    if (!mIsBeingDragged) {
                        // Outside IDLE (spring-back or refreshing) the gesture is dropped, so no
                        // new pull starts then.
                        if (mState != STATE_IDLE) {
                            mActivePointerId = INVALID_POINTER_ID;
                        } else if (mScrollToTopDetector.hasScrollToTop()) {
                            float disX = moveX - mInitX;
                            float disY = moveY - mInitY;
                            if (mIsVerticalDrag || disX * disX + disY * disY > mTouchSlop * mTouchSlop) {
                                // A mainly vertical move past the slop latches vertical mode; a
                                // mainly horizontal one drops the pointer and leaves the gesture
                                // to the child.
                                if (mIsVerticalDrag || Math.abs(disY) > Math.abs(disX)) {
                                    mIsVerticalDrag = true;
                                    // Intercepts only when the latest step is downward; an upward
                                    // step leaves the child scrolling and is tested again on the
                                    // next move.
                                    if (moveY - mLastY >= 0) { //swipe down.
                                        mIsBeingDragged = true;
                                        intercept = true;
                                        changeState(STATE_PULLING_NOT_ENOUGH);
                                        // Leaves mLastX and mLastY at the previous sample, so the
                                        // first move in onTouchEvent also counts this step's
                                        // distance.
                                        break;
                                    }
                                } else {
                                    mActivePointerId = INVALID_POINTER_ID;
                                }
                            }
                        }
                    }

                    mLastX = moveX;
                    mLastY = moveY;
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Ends tracking so the rest of the events pass through until the next DOWN.
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // The new finger becomes the active one; the start and last positions are
                    // reset so the jump between fingers is not read as a drag.
                    final int index = ev.getActionIndex();
                    mActivePointerId = ev.getPointerId(index);
                    mInitX = mLastX = ev.getX(index);
                    mInitY = mLastY = ev.getY(index);
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int index = ev.getActionIndex();
                    if (index == ev.findPointerIndex(mActivePointerId)) {
                        // When the active finger lifts, pointer 0 or 1 (whichever remains) takes
                        // over and the coordinates are reset.
                        int newIndex = index == 0 ? 1 : 0;
                        mActivePointerId = ev.getPointerId(newIndex);
                        mInitX = mLastX = ev.getX(newIndex);
                        mInitY = mLastY = ev.getY(newIndex);
                    }
                    break;
                }
            }
        }

        return intercept;
    }

    // Gets events either after interception or when the child does not consume them; returning
    // false for DOWN means the rest of that gesture is not delivered here.
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || mActivePointerId != INVALID_POINTER_ID) {
            handle = true;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A DOWN flagged as touching a screen edge is declined.
                    if (event.getEdgeFlags() != 0) { //skip edge sliding.
                        handle = false;
                        break;
                    }

                    mActivePointerId = event.getPointerId(0);
                    mInitX = mLastX = event.getX();
                    mInitY = mLastY = event.getY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int pointerIndex = event.findPointerIndex(mActivePointerId);
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);
                    if (!mIsBeingDragged) {
                        // Same start test as interception, except that the direction uses the
                        // total displacement since DOWN (v > 0), not the last step.
                        if (mState == STATE_IDLE && mScrollToTopDetector.hasScrollToTop()) {
                            float h = x - mInitX;
                            float v = y - mInitY;
                            if (h * h + v * v > mTouchSlop * mTouchSlop) {
                                if (v > 0 && Math.abs(v) > Math.abs(h)) {// swipe down.
                                    mIsBeingDragged = true;
                                    changeState(STATE_PULLING_NOT_ENOUGH);
                                } else {
                                    mActivePointerId = INVALID_POINTER_ID;
                                }

                            }
                        }
                    }
                    // The delta is taken from the last sample, even on the move that starts the
                    // drag; performDrag may then adjust mLastY again.
                    float disX = x - mLastX;
                    float disY = y - mLastY;
                    mLastX = x;
                    mLastY = y;
                    if (mIsBeingDragged) {
                        performDrag(disX, disY);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (mIsBeingDragged) {
                        mIsBeingDragged = false;
                        mActivePointerId = INVALID_POINTER_ID;
                        // Released past the trigger, it springs to -mTriggerHeight and then
                        // refreshes; otherwise it springs back to 0.
                        changeState(mState != STATE_PULLING_NOT_ENOUGH ? STATE_SPRING_BACK_ENOUGH : STATE_SPRING_BACK_NOT_ENOUGH);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    if (mIsBeingDragged) {
                        mIsBeingDragged = false;
                        mActivePointerId = INVALID_POINTER_ID;
                        // A cancelled drag never starts a refresh; it only springs back to 0.
                        changeState(STATE_SPRING_BACK_NOT_ENOUGH);
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    final int index = event.getActionIndex();
                    mActivePointerId = event.getPointerId(index);
                    mInitX = mLastX = event.getX(index);
                    mInitY = mLastY = event.getY(index);
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int index = event.getActionIndex();
                    // Compares pointer IDs rather than indices, with the same switch to pointer 0
                    // or 1 as in interception.
                    if (event.getPointerId(index) == mActivePointerId) {
                        int newIndex = index == 0 ? 1 : 0;
                        mActivePointerId = event.getPointerId(newIndex);
                        mInitX = mLastX = event.getX(newIndex);
                        mInitY = mLastY = event.getY(newIndex);
                    }
                    break;
                }

            }
        }
        return handle;
    }

    @Override
    public void run() {
        // Invalidates first, so the frame that reaches the animation's end is drawn as well.
        invalidate();
        // getTransformation writes the matrix for the current time into mTransformation and
        // returns false after the final frame; the down flip ends at 360 degrees, which looks the
        // same as 0.
        if (mCrrAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation)) {
            ViewCompat.postOnAnimation(this, this);
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each draw moves the scroll to its current Y and asks for
        // another frame.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) { // In the process of scrolling.
            scrollTo(0, mScroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // Once the spring-back ends, it snaps to the final Y and moves on: from ENOUGH to
            // REFRESHING, from NOT_ENOUGH to IDLE. In other states nothing happens.
            if (mState == STATE_SPRING_BACK_ENOUGH) {
                scrollTo(0, mScroller.getCurrY());
                changeState(STATE_REFRESHING);
            } else if (mState == STATE_SPRING_BACK_NOT_ENOUGH) {
                scrollTo(0, mScroller.getCurrY());
                changeState(STATE_IDLE);
            }
        }
    }

    // Notified once each time the state enters REFRESHING; the receiver ends the refresh through
    // completeLoad.
    public interface OnPullDownToLoadListener {
        void OnPullDownToLoad(PullHolderView pullHolderView);
    }

    // True when the list shows its first content at the top, so a downward drag should pull the
    // header instead of scrolling the list.
    interface ScrollToTopDetector {
        boolean hasScrollToTop();
    }

    private static class AbsListViewScrollToTopDetector implements ScrollToTopDetector {
        private AbsListView mView;

        AbsListViewScrollToTopDetector(AbsListView gridView) {
            mView = gridView;
        }

        @Override
        public boolean hasScrollToTop() {
            // An empty list counts as at the top, so the header can be pulled over it.
            if (mView.getChildCount() == 0) return true;
            // At the top when position 0 is first visible and its top is not above the list's top
            // padding.
            return mView.getFirstVisiblePosition() == 0 && mView.getChildAt(0).getTop() >= mView.getListPaddingTop();
        }
    }

    private static class RecyclerViewScrollToTopDetector implements ScrollToTopDetector {
        private RecyclerView mView;

        public RecyclerViewScrollToTopDetector(RecyclerView recyclerView) {
            mView = recyclerView;
        }

        @Override
        public boolean hasScrollToTop() {
            // An empty RecyclerView counts as at the top.
            int count = mView.getChildCount();
            if (count == 0) return true;

            View firstView = mView.getChildAt(0);
            // The child at index 0 must be adapter position 0 and must not be scrolled above the
            // top padding.
            int position = mView.getChildPosition(firstView);
            return position == 0 && firstView.getTop() >= mView.getPaddingTop();
        }
    }

}
