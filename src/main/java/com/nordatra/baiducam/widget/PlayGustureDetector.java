/*
 * Turns a view's raw touch stream into either a tap or a horizontal drag, reported through a
 * listener. A down event starts tracking one pointer and marks a possible tap. Moving past the
 * system paging slop either starts a drag, if the motion is mostly horizontal, or drops the
 * gesture so it goes unconsumed. While dragging, each move reports the horizontal change since the
 * previous move, and up or cancel closes the drag. Extra fingers take over tracking, and the
 * active pointer id tells whether a gesture is in progress.
 */
package com.nordatra.baiducam.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PlayGustureDetector implements View.OnTouchListener {
    public static final int DRAG_ACTION_BEGIN = 1;
    public static final int DRAG_ACTION_CANCEL = 4;
    public static final int DRAG_ACTION_END = 3;
    public static final int DRAG_ACTION_MOVE = 2;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Stays at -1 whenever no gesture is tracked; onTouch uses this to decide whether to consume
     * events.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private boolean mIsBeingDrag;
    private Listener mListener;
    /**
     * True from down until the finger moves past the slop or a second pointer lands; an up while
     * it is still true counts as a tap.
     */
    private boolean mMaybeTab;
    private float mLastX;
    private float mLastY;
    private int mTouchSlop;

    public interface Listener {
        /**
         * dx is zero for begin, end and cancel; for move it is the x change since the last
         * reported position.
         */
        void onDrag(PlayGustureDetector detector, int action, float dx);

        void onTab(PlayGustureDetector detector);
    }

    public PlayGustureDetector(Context context, Listener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        this.mListener = listener;
        // Paging slop, in pixels, decides when movement stops counting as a tap.
        this.mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        // A down carrying edge flags is ignored and not tracked.
        if (action != MotionEvent.ACTION_DOWN || event.getEdgeFlags() == 0) {
            // Only a down can start tracking; other events arriving while nothing is tracked
            // return false so the view does not consume them.
            if (action == MotionEvent.ACTION_DOWN || this.mActivePointerId != INVALID_POINTER_ID) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        this.mActivePointerId = event.getPointerId(0);
                        this.mLastX = event.getX();
                        this.mLastY = event.getY();
                        this.mMaybeTab = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Starting a drag clears the tap flag, so one gesture never reports both a
                        // tap and a drag end.
                        if (this.mMaybeTab) {
                            this.mListener.onTab(this);
                        }
                        // falls through: an up event also ends a running drag
                    case MotionEvent.ACTION_CANCEL:
                        if (this.mIsBeingDrag) {
                            this.mListener.onDrag(this, action == MotionEvent.ACTION_UP ? DRAG_ACTION_END : DRAG_ACTION_CANCEL, 0.0f);
                        }
                        this.mIsBeingDrag = false;
                        this.mActivePointerId = INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int index = event.findPointerIndex(this.mActivePointerId);
                        float x = MotionEventCompat.getX(event, index);
                        float y = MotionEventCompat.getY(event, index);
                        float dx = x - this.mLastX;
                        float dy = y - this.mLastY;
                        if (this.mIsBeingDrag) {
                            this.mListener.onDrag(this, DRAG_ACTION_MOVE, dx);
                            // Moving the reference point after each report makes dx incremental:
                            // moves from 100 to 110 and then to 115 report 10, then 5.
                            this.mLastX = x;
                            this.mLastY = y;
                            break;
                        } else {
                            float adx = Math.abs(dx);
                            float ady = Math.abs(dy);
                            // Slop is tested on the sum of absolute changes: with a slop of 16, dx
                            // 10 and dy 9 give 19 and start a drag, while dx 5 and dy 12 give 17,
                            // which also passes, but the gesture is released.
                            if (adx + ady > this.mTouchSlop) {
                                this.mMaybeTab = false;
                                // only horizontal movement starts a drag; vertical movement releases the gesture
                                if (adx > ady) {
                                    this.mIsBeingDrag = true;
                                    this.mListener.onDrag(this, DRAG_ACTION_BEGIN, 0.0f);
                                    // The reference point resets here, so the distance covered
                                    // while crossing the slop is left out of the first move's dx.
                                    this.mLastX = x;
                                    this.mLastY = y;
                                    break;
                                } else {
                                    this.mActivePointerId = INVALID_POINTER_ID;
                                    // Clearing the pointer id makes later events in this gesture
                                    // return false until the next down.
                                    return false;
                                }
                            } else {
                                break;
                            }
                        }
                    case MotionEvent.ACTION_POINTER_DOWN:
                        this.mMaybeTab = false;
                        int downIndex = MotionEventCompat.getActionIndex(event);
                        this.mLastX = MotionEventCompat.getX(event, downIndex);
                        this.mLastY = MotionEventCompat.getY(event, downIndex);
                        // The newest finger becomes the tracked one, and its position becomes the
                        // new reference for dx.
                        this.mActivePointerId = MotionEventCompat.getPointerId(event, downIndex);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        int pointerIndex = MotionEventCompat.getActionIndex(event);
                        if (MotionEventCompat.getPointerId(event, pointerIndex) == this.mActivePointerId) {
                            // When the tracked finger lifts, tracking moves to index 0, or to
                            // index 1 if index 0 is the one lifting, and that pointer's position
                            // becomes the reference so dx does not jump.
                            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            this.mLastX = MotionEventCompat.getX(event, newPointerIndex);
                            this.mLastY = MotionEventCompat.getY(event, newPointerIndex);
                            this.mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                        }
                        break;
                }
                // Every event handled while tracking is consumed.
                return true;
            }
            return false;
        }
        return false;
    }
}
