/*
 * Scrolls its content vertically by touch and, once the finger lifts, animates to one of a list of
 * scroll positions, chosen from the drag direction, the distance covered and the fling speed.
 * onInterceptTouchEvent takes a vertical drag away from the children. onTouchEvent moves the
 * content through performDrag, and on release picks a target with determinNewIndex. settleTo then
 * starts the Scroller, and computeScroll advances it frame by frame. All of these share
 * mSettleIndex, the largest position not above the current scroll. setSettles must run before any
 * touch or settle call, because those paths index mSettles.
 */
package com.nordatra.baiducam.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Region;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 可在一组竖直滚动位置之间拖动并停靠的视图
 */
public class VerticalSettleView extends FrameLayout {
    private static final boolean USE_CACHE = false;

    /**
     * Sine ease-out: progress starts fast and slows near the end, e.g. t = 0.5 gives about 0.707
     * of the distance.
     */
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            return (float) Math.sin(t * Math.PI / 2);
        }
    };

    private static final int INVALID_POINTER = -1;
    /**
     * Upper bound, in milliseconds, on every settle animation that smoothScrollTo starts.
     */
    private static final int MAX_SETTLE_DURATION = 200;

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Null object used when no preventer is set, so the touch code can call it without a null
     * check.
     */
    private static InterceptPreventer sDummyPreventer = new InterceptPreventer() {
        @Override
        public boolean prevent(View v, float x, float y) {
            return false;
        }
    };
    /**
     * Null object used when no listener is set, so every notification can be made without a null
     * check.
     */
    private static OnSettleChangedListener sDummyOnSettleChangedListener = new OnSettleChangedListener() {
        @Override
        public void onSettleTriggered(VerticalSettleView v, int settle) {

        }

        @Override
        public void onSettled(VerticalSettleView v, int settle) {

        }
    };

    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;

    /**
     * Scroll-Y positions to stop at; the clamp in performDrag and the index scans treat them as
     * ascending.
     */
    private int mSettles[];
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Index of the largest position in mSettles not above the current scrollY; it stays unchanged
     * while scrollY is below the first entry.
     */
    private int mSettleIndex;
    /**
     * Id of the pointer that drives the drag, or INVALID_POINTER between gestures.
     */
    private int mActivePointer = INVALID_POINTER;

    /**
     * Union of the children's bounds in content coordinates; a down event outside it is ignored.
     */
    private Region mChildRegion;
    private InterceptPreventer mInterceptPreventer;
    private OnSettleChangedListener mOnSettleChangedListener;

    private int mTouchSlop;
    /**
     * Speed in pixels per second; compared with the tracker velocity, which is computed with 1000
     * ms units.
     */
    private float mMinFlingVelocity;
    private float mLastX;
    private float mLastY;
    /**
     * Y where the gesture or the newest pointer went down; at release it gives the total finger
     * travel.
     */
    private float mInitY;
    private boolean mIsBeingDragged;

    public VerticalSettleView(Context context) {
        this(context, null);
    }

    public VerticalSettleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSettleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        mInterceptPreventer = sDummyPreventer;
        mOnSettleChangedListener = sDummyOnSettleChangedListener;

        mScroller = new Scroller(context, sInterpolator);
        mChildRegion = new Region();
    }

    /**
     * The array is kept as passed, not copied. The index is updated only when scrollY equals one
     * of the positions exactly; otherwise the previous index is kept.
     */
    public void setSettles(int settles[]) {
        if (settles.length == 0) {
            throw new IllegalArgumentException();
        }

        mSettles = settles;
        int scrollY = getScrollY();
        for (int i = 0; i < settles.length; i++) {
            if (scrollY == settles[i]) {
                mSettleIndex = i;
                break;
            }
        }
    }

    public int getScrollState() {
        return mScrollState;
    }

    /**
     * Passing null restores the dummy, which never prevents interception.
     */
    public void setInterceptPreventer(InterceptPreventer preventer) {
        mInterceptPreventer = (preventer != null) ? preventer : sDummyPreventer;
    }

    public void setOnSettleChangedListener(OnSettleChangedListener l) {
        mOnSettleChangedListener = (l != null) ? l : sDummyOnSettleChangedListener;
    }

    /**
     * Does nothing if i is already the current index. Without smooth, it jumps and reports
     * onSettled right away.
     */
    public void setCurrentSettle(int i, boolean smooth) {
        settleTo(i, smooth, false, 0);
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
    }

    private void setScrollCacheEnabled(boolean on) {
    }

    /**
     * Moves the content by one move event's finger delta, clamped between the first and last
     * positions. Returns true only if scrollY changed, so the caller knows to redraw.
     */
    private boolean performDrag(float deltaY) {
        boolean dirty = false;

        final int oldScrollY = getScrollY();
        final int deltaY_i = (int) deltaY;
        // Scroll runs opposite to the finger: dragging down by 10 px lowers scrollY by 10.
        int curScrollY = oldScrollY - deltaY_i;

        if (curScrollY < mSettles[0]) {
            curScrollY = mSettles[0];
        } else if (curScrollY > mSettles[mSettles.length - 1]) {
            curScrollY = mSettles[mSettles.length - 1];
        }

        if (curScrollY != oldScrollY) {
            dirty = true;
            scrollTo(0, curScrollY);
            // Stops at the first position above curScrollY, leaving the index at the last position
            // it passed.
            for (int i = 0; i < mSettles.length; i++) {
                if (curScrollY < mSettles[i]) {
                    break;
                }
                mSettleIndex = i;
            }
        }
        // keep the fractional part that was not scrolled
        mLastY -= deltaY - deltaY_i;
        return dirty;
    }

    /**
     * totalLength is the finger travel since mInitY, offsetRatio is the fraction of the way from
     * the current position to the next, and initVelocity is in px/s. A fling moves one step in its
     * direction. A slow release moves on only past a threshold.
     */
    private int determinNewIndex(float totalLength, float offsetRatio, float initVelocity) {
        int newSettle = mSettleIndex;
        final boolean direction = totalLength < 0;
        final boolean flingTriggered = Math.abs(initVelocity) > mMinFlingVelocity;
        final float internOffsetRatio = offsetRatio;
        if (flingTriggered) {
            // Positive velocity means the finger moves down, so the scroll heads toward a lower
            // index.
            if (initVelocity > 0) {
                if (newSettle == 0) {
                    newSettle = 0;
                } else if (internOffsetRatio == 0) {
                    // Between two settles the index is already the lower one.
                    --newSettle;
                }
            } else {
                if (newSettle == mSettles.length - 1) {
                    newSettle = mSettles.length - 1;
                } else {
                    ++newSettle;
                }
            }
        } else {
            // Finger moved up: advance only past 60% of the gap. Finger moved down from the upper
            // position: it goes back down only once the ratio falls to 0.4 or less. With positions
            // {0, 300} at scroll 150 (ratio 0.5), an upward drag returns to 0 and a downward drag
            // goes to 300. Zero travel keeps the index.
            if (direction && internOffsetRatio > 0.6f) {
                ++newSettle;
            } else if (totalLength > 0 && internOffsetRatio > 0.4f) {
                ++newSettle;
            }
        }
        return newSettle;
    }

    /**
     * Maps 0..1 to a gentle sine curve around 0. For example, 1 gives sin(0.5 * 0.15π), about
     * 0.233, and 0.5 gives 0.
     */
    float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    /**
     * Starts an animated scroll to (x, y). The duration comes from the gap size and the release
     * speed. With no distance to go, it reports onSettled at once instead of animating.
     */
    private void smoothScrollTo(int x, int y, float velocity) {
        final int sx = getScrollX();
        final int sy = getScrollY();
        final int dx = x - sx;
        final int dy = y - sy;
        if (dx == 0 && dy == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            mOnSettleChangedListener.onSettled(this, mSettleIndex);
            return;
        }

        setScrollCacheEnabled(true);
        setScrollState(SCROLL_STATE_SETTLING);

        // Uses the gap above the current index, or the last gap when at the end, as the reference
        // size.
        int index = mSettleIndex;
        if (index == mSettles.length - 1) {
            --index;
        }
        final int settleSize = mSettles[index + 1] - mSettles[index];
        final int halfSettleSize = settleSize / 2;
        final float distanceRatio = Math.min(1.f, 1.f * Math.abs(dy) / settleSize);
        final float distance = halfSettleSize + halfSettleSize
                * distanceInfluenceForSnapDuration(distanceRatio);

        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            // For example, gap 300 and dy 300 give ratio 1, so distance = 150 + 150 * 0.233, about
            // 185. At 2000 px/s that is 185 ms; at 1000 px/s it is 370 ms, capped to 200.
            duration = (int) (2000 * Math.abs(distance / velocity));
            duration = Math.min(duration, MAX_SETTLE_DURATION);
        } else {
            duration = MAX_SETTLE_DURATION;
        }

        mScroller.startScroll(sx, sy, dx, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * With always true, even the current index is re-settled; the release path needs this to snap
     * back after a partial drag. onSettleTriggered fires before any scrolling, with the target
     * index.
     */
    private void settleTo(int index, boolean smooth, boolean always, float initialVelocity) {
        if (!always && index == mSettleIndex) {
            return;
        }

        mOnSettleChangedListener.onSettleTriggered(this, index);

        int y = mSettles[index];
        if (smooth) {
            smoothScrollTo(0, y, initialVelocity);
        } else {
            scrollTo(0, y);
            mSettleIndex = index;
            setScrollState(SCROLL_STATE_IDLE);
            mOnSettleChangedListener.onSettled(this, index);
        }
    }

    /**
     * When the driving finger lifts, the other remaining pointer takes over. The velocity history
     * is cleared so that its jump in position does not count as a fling.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == mActivePointer) {
            final int sanePointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastX = MotionEventCompat.getX(ev, sanePointerIndex);
            mLastY = MotionEventCompat.getY(ev, sanePointerIndex);
            mActivePointer = MotionEventCompat.getPointerId(ev, sanePointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * Rebuilt on every layout so the hit test follows the children's current bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        mChildRegion.setEmpty();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            mChildRegion.op(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
                    Region.Op.UNION);
        }
    }

    /**
     * Takes the gesture only when it is a vertical drag beyond the touch slop, measured from the
     * down point, that the preventer allows. A down while settling is taken as well, so
     * onTouchEvent can stop the animation.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            if (getChildCount() == 0) {
                return false;
            }

            // Adding the scroll offset turns view coordinates into content coordinates, which is
            // where the child bounds live.
            if (!mChildRegion.contains((int) ev.getX() + getScrollX(), (int) ev.getY()
                    + getScrollY())) {
                return false;
            }
        }
        else if (mActivePointer == INVALID_POINTER) {
            // No tracked pointer means the down was rejected, so the rest of that gesture is left
            // to the children.
            return false;
        }

        boolean intercepted = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    intercepted = true;
                } else {
                    mActivePointer = MotionEventCompat.getPointerId(ev, 0);
                    mLastX = MotionEventCompat.getX(ev, 0);
                    mLastY = mInitY = MotionEventCompat.getY(ev, 0);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                mLastX = MotionEventCompat.getX(ev, index);
                mLastY = mInitY = MotionEventCompat.getY(ev, index);
                mActivePointer = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointer);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float dx = x - mLastX;
                final float dy = y - mLastY;
                final float adx = Math.abs(dx);
                final float ady = Math.abs(dy);
                // mLastX and mLastY are not updated until the drag starts, so adx and ady are the
                // distance from the down point.
                if (adx + ady > mTouchSlop && ady > adx
                        && !mInterceptPreventer.prevent(this, dx, dy)) {
                    mIsBeingDragged = true;
                    intercepted = true;
                    mLastX = x;
                    mLastY = y;

                    setScrollCacheEnabled(true);
                    setScrollState(SCROLL_STATE_DRAGING);
                }
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            // Clearing the pointer makes the check above ignore any further events of this
            // gesture.
            case MotionEvent.ACTION_UP: {
                mActivePointer = INVALID_POINTER;
                break;
            }
        }
        return intercepted;
    }

    /**
     * Consumes every event once a down lands on a child. On release, the nearest position and the
     * fraction toward the next one decide the settle target. The velocity tracker lives from the
     * first event until UP or CANCEL.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            if (getChildCount() == 0) {
                return false;
            }

            if (!mChildRegion.contains((int) ev.getX() + getScrollX(), (int) ev.getY()
                    + getScrollY())) {
                return false;
            }
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        boolean needsInvalidate = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                setScrollState(SCROLL_STATE_IDLE);
                // A touch during a settle halts the animation where it is, so the finger catches
                // the content.
                mScroller.abortAnimation();
                mActivePointer = MotionEventCompat.getPointerId(ev, 0);
                mLastX = MotionEventCompat.getX(ev, 0);
                mLastY = mInitY = MotionEventCompat.getY(ev, 0);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                mLastX = MotionEventCompat.getX(ev, index);
                mLastY = mInitY = MotionEventCompat.getY(ev, index);
                mActivePointer = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointer);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float dx = x - mLastX;
                final float dy = y - mLastY;
                if (!mIsBeingDragged) {
                    final float adx = Math.abs(dx);
                    final float ady = Math.abs(dy);
                    // This check uses the delta since the previous event, because mLastY is
                    // updated on every move below.
                    if (adx + ady > mTouchSlop && ady > adx) {
                        mIsBeingDragged = true;
                        mLastX = x;
                        mLastY = y;

                        setScrollCacheEnabled(true);
                        setScrollState(SCROLL_STATE_DRAGING);
                    }
                }
                // Set first, so the fraction that performDrag keeps in mLastY is carried over.
                mLastX = x;
                mLastY = y;
                if (mIsBeingDragged) {
                    needsInvalidate |= performDrag(dy);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final int curScrollY = getScrollY();
                for (int i = 0; i < mSettles.length; i++) {
                    if (curScrollY < mSettles[i]) {
                        break;
                    }
                    mSettleIndex = i;
                }
                // Fraction of the gap covered past the current position. With positions {0, 300}
                // and scroll 90, it is 0.3. At the last position it is 0.
                float ratio = mSettleIndex == (mSettles.length - 1) ? 0
                        : (float) (curScrollY - mSettles[mSettleIndex])
                                / (mSettles[mSettleIndex + 1] - mSettles[mSettleIndex]);
                // A release that neither dragged nor stopped between positions leaves the scroll
                // where it is.
                if (mIsBeingDragged || ratio != 0) {
                    mIsBeingDragged = false;
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // Read before the pointer is cleared below; it is in px/s because of the 1000
                    // ms units.
                    float initialVelocity = mVelocityTracker.getYVelocity(mActivePointer);

                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointer);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    float totoalDelta = y - mInitY;
                    int newIndex = determinNewIndex(totoalDelta, ratio, initialVelocity);
                    // Passes always = true so a drag released near its start still snaps back onto
                    // a position.
                    settleTo(newIndex, true, true, initialVelocity);
                } else {
                    setScrollCacheEnabled(false);
                }
                mActivePointer = INVALID_POINTER;
                // Recycled and nulled so the next down obtains a fresh tracker.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

        return true;
    }

    /**
     * Advances the settle animation by one frame. Once the Scroller finishes, it reports onSettled
     * with the index found from the final position.
     */
    @Override
    public void computeScroll() {
        if (mScrollState != SCROLL_STATE_SETTLING) {
            return;
        }

        boolean scroller = mScroller.computeScrollOffset();
        int curScrollY = mScroller.getCurrY();
        int curScrollX = mScroller.getCurrX();
        scrollTo(curScrollX, curScrollY);
        // Keeps mSettleIndex current while animating, since smoothScrollTo does not set it.
        for (int i = 0; i < mSettles.length; i++) {
            if (curScrollY < mSettles[i]) {
                break;
            }
            mSettleIndex = i;
        }

        if (scroller) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            setScrollState(SCROLL_STATE_IDLE);
            mOnSettleChangedListener.onSettled(this, mSettleIndex);
        }
    }

    /**
     * Consulted with the deltas since the down point. Returning true leaves the drag to the
     * children.
     */
    public interface InterceptPreventer {
        boolean prevent(View view, float deltaX, float deltaY);
    }

    /**
     * onSettleTriggered receives the target before scrolling starts; onSettled receives the index
     * where the scroll came to rest.
     */
    public interface OnSettleChangedListener {
        void onSettleTriggered(VerticalSettleView v, int settle);

        void onSettled(VerticalSettleView v, int settle);
    }
}
