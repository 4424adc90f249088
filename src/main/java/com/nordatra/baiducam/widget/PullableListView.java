/*
 * Adds stretchable header and footer views (FlexibleView) to a ListView and routes drags at either
 * end of the list into them. onTouchEvent tracks one active pointer. While the list is in
 * touch-scroll state at its top or bottom, it picks the head or foot as the flexing view and feeds
 * each move into performFlexIfNeed through a one-element buffer, until the finger lifts and
 * endFlexing is called. A head or foot that triggers a load calls onPullTriggerLoad, which sets
 * mIsLoading and notifies the OnPullListener. Further flexing is blocked until the client calls
 * notifyLoadHandled. A DataSetObserver, registered only while attached, keeps the adapter
 * positions of head and foot current for layoutChildren.
 */
package com.nordatra.baiducam.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 无需设置OverScrollMode，设置后无效
 */
public class PullableListView extends ListView implements AbsListView.OnScrollListener, FlexibleView.Pullable
{
	/**
	 * Types accepted by setFlexibleHead and setFlexibleFoot: no view, a view that only stretches,
	 * or a view that can trigger a load.
	 */
	public static final int FLEXIBLE_NONE = 0;
	public static final int FLEXIBLE_OVER_SCROLL = 1;
	public static final int FLEXIBLE_LOAD = 2;
	
	/**
	 * No-op listener used when the client passes null, so the forwarding callbacks never need a
	 * null check.
	 */
	private static final OnScrollListener DUMMY_ON_SCROLL_LISTENER = new OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}
	};
	
	private static final OnPullListener DUMMY_ON_PULL_LISTENER = new OnPullListener()
	{
		@Override
		public void onPullingTriggerLoad(PullableListView v, int pullType)
		{
		}
	};
	
	/**
	 * Pull types reported to OnPullListener and accepted by isLoading and notifyLoadHandled.
	 */
	public static final int PULL_HEAD = 1;
	public static final int PULL_FOOT = 2;
	
	private OnScrollListener mOnScrollListener = DUMMY_ON_SCROLL_LISTENER;
	private OnPullListener mOnPullListener = DUMMY_ON_PULL_LISTENER;
	/**
	 * Registered with the adapter only between attach and detach, and moved to a new adapter in
	 * setAdapter.
	 */
	private TheDataSetOberver mDataSetOberver = new TheDataSetOberver();
	private FlexibleView mFlexibleHead;
	private FlexibleView mFlexibleFoot;
	/**
	 * Adapter positions of head and foot, including the wrapped adapter's headers and footers;
	 * recomputed by updatePosition.
	 */
	private int mFlexibleHeadPosition;
	private int mFlexibleFootPosition;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Pointer whose Y drives flexing; reset to INVALID_POINTER_ID on up or cancel so the next
	 * gesture sets a new baseline.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;
	private float mLastY;
	/**
	 * Carries the signed move into performFlexIfNeed and the value it writes back out.
	 */
	private float[] mFloatBuf = new float[1];
	private FlexibleView mFlexingView;
	/**
	 * Set when a load is triggered and cleared by notifyLoadHandled; while true, ACTION_MOVE
	 * starts no flexing.
	 */
	private boolean mIsLoading;

	private static final int INVALID_POINTER_ID = -1;

	public PullableListView(Context context)
	{
		this(context, null);
	}

	public PullableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		setOverScrollMode(OVER_SCROLL_NEVER);
		// Passing null still installs this class as the platform listener, with the no-op client
		// listener.
		setOnScrollListener(null);
	}

	/**
	 * 
	 * @param flexibleType one of {@link #FLEXIBLE_NONE}, {@link #FLEXIBLE_OVER_SCROLL}, {@link #FLEXIBLE_LOAD}
	 */
	public void setFlexibleHead(int flexibleType)
	{
		// The old view is removed first, so at most one flexible head is in the list; it is added
		// as a non-selectable header.
		if (mFlexibleHead != null)
		{
			removeHeaderView(mFlexibleHead);
			mFlexibleHead = null;
		}
		switch (flexibleType)
		{
		case FLEXIBLE_OVER_SCROLL:
			mFlexibleHead = new FlexibleView(getContext(), false);
			addHeaderView(mFlexibleHead, mFlexibleHead, false);
			break;
		case FLEXIBLE_LOAD:
			mFlexibleHead = new RefreshHeadView(getContext(), this);
			addHeaderView(mFlexibleHead, mFlexibleHead, false);
			break;
		case FLEXIBLE_NONE:
		default:
			break;
		}
	}
	
	/**
	 * 
	 * @param flexibleType one of {@link #FLEXIBLE_NONE}, {@link #FLEXIBLE_OVER_SCROLL}, {@link #FLEXIBLE_LOAD}
	 */
	public void setFlexibleFoot(int flexibleType)
	{
		if (mFlexibleFoot != null)
		{
			removeFooterView(mFlexibleFoot);
			mFlexibleFoot = null;
		}
		switch (flexibleType)
		{
		case FLEXIBLE_OVER_SCROLL:
			mFlexibleFoot = new FlexibleView(getContext(), true);
			addFooterView(mFlexibleFoot, mFlexibleFoot, false);
			break;
		case FLEXIBLE_LOAD:
			mFlexibleFoot = new LoadFootView(getContext(), this);
			addFooterView(mFlexibleFoot, mFlexibleFoot, false);
			break;
		case FLEXIBLE_NONE:
		default:
			break;
		}
	}
	
	/**
	 * Throws IllegalArgumentException for an unknown type or when that side has no flexible view.
	 */
	public boolean isLoading(int pullType)
	{
		if (pullType == PULL_HEAD && mFlexibleHead != null)
		{
			return mFlexibleHead.isLoading();
		}
		else if (pullType == PULL_FOOT && mFlexibleFoot != null)
		{
			return mFlexibleFoot.isLoading();
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	public void setOnPullListener(OnPullListener l)
	{
		mOnPullListener = l == null ? DUMMY_ON_PULL_LISTENER : l;
	}
	
	@Override
	public void setOverScrollMode(int mode)
	{
		// The requested mode is ignored, so over-scroll glow stays off whatever callers pass.
		super.setOverScrollMode(OVER_SCROLL_NEVER);
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		// The platform listener is always this object, so mScrollState stays tracked; the client's
		// listener only gets forwarded calls.
		super.setOnScrollListener(this);
		mOnScrollListener = l == null ? DUMMY_ON_SCROLL_LISTENER : l;
	}
	
	public int getScrollState()
	{
		return mScrollState;
	}
	
	public void notifyLoadHandled(int pullType)
	{
		// mIsLoading is cleared only if that side's view was actually loading, so a repeated call
		// does nothing.
		if (pullType == PULL_HEAD)
		{
			if (mFlexibleHead.isLoading())
			{
				mFlexibleHead.notifyLoadHandled();
				mIsLoading = false;
			}
		}
		else if (pullType == PULL_FOOT)
		{
			if (mFlexibleFoot.isLoading())
			{
				mFlexibleFoot.notifyLoadHandled();
				mIsLoading = false;
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Adapter adapter = getAdapter();
		if (adapter != null)
		{
			adapter.registerDataSetObserver(mDataSetOberver);
			// Positions are recomputed here because the adapter's contents may have changed while
			// detached.
			updatePosition();
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// While attached, the observer moves from the old adapter to the new one.
		boolean attached = getWindowToken() != null;
		if (attached && getAdapter() != null)
		{
			getAdapter().unregisterDataSetObserver(mDataSetOberver);
		}
		super.setAdapter(adapter);
		if (attached && getAdapter() != null)
		{
			getAdapter().registerDataSetObserver(mDataSetOberver);
			updatePosition();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		Adapter adapter = getAdapter();
		if (adapter != null)
		{
			adapter.unregisterDataSetObserver(mDataSetOberver);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void layoutChildren()
	{
		super.layoutChildren();
		
		/*
		 * 当底部FootView可见且没能充满ListView时，增大FootView视图区域，防止在空出区域误拉出EdgeGlow
		 */
		if (!isInEditMode() 
				&& mFlexibleFoot != null
				&& getLastVisiblePosition() >= mFlexibleFootPosition 
				&& mFlexibleFoot.getBottom() < getHeight())
		{
			// Example: list height 800 with the foot's bottom at 600; the foot is laid out again
			// with its bottom at 800.
			mFlexibleFoot.layout(mFlexibleFoot.getLeft(), mFlexibleFoot.getTop(), mFlexibleFoot.getRight(), getHeight());
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int action = ev.getActionMasked();
		// The first event after a reset adopts the acting pointer and its Y as the baseline.
		if (mActivePointerId == INVALID_POINTER_ID)
		{
			mActivePointerId = ev.getPointerId(ev.getActionIndex());
			mLastY = ev.getY();
		}
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float y = ev.getY(pointerIndex);
			float intercepted = y;
			
			if (mScrollState == SCROLL_STATE_TOUCH_SCROLL 
					&& !mIsLoading)
			{
				final float dy = y - mLastY;
				
				if (mFlexingView == null)
				{
					// An upward drag (dy < 0) while the last item is visible selects the foot;
					// otherwise being at the top selects the head. The count includes the wrapped
					// headers and footers.
					if (dy < 0 && getLastVisiblePosition() == getAdapter().getCount() - 1)
					{
						mFlexingView = mFlexibleFoot;
					}
					else if (getFirstVisiblePosition() == 0)
					{
						mFlexingView = mFlexibleHead;
					}
					
					// Do not take over a view whose flex state is not idle, for example one that is
					// still springing back.
					if (mFlexingView != null
							&& mFlexingView.getFlexState() != FlexibleView.FLEX_STATE_IDLE)
					{
						mFlexingView = null;
					}
				}
				
				if (mFlexingView != null)
				{
					// The sign is flipped for the foot, so a positive value means stretching for
					// both ends: dragging down on the head or up on the foot.
					mFloatBuf[0] = mFlexingView == mFlexibleHead
							? dy : -dy;
					boolean flexed = mFlexingView.performFlexIfNeed(mFloatBuf);
					if (!flexed)
					{
						/*
						 * 滑到底部时，如果往下反方向滑动
						 */
						FlexibleView lastFlexingView = mFlexingView;
						mFlexingView = null;
						// A positive leftover value that the current view refused is offered,
						// negated, to the opposite end; if that view also refuses, nothing flexes.
						if (mFloatBuf[0] > 0)
						{
							mFlexingView = lastFlexingView == mFlexibleHead
									? mFlexibleFoot : mFlexibleHead;
							mFloatBuf[0] = -mFloatBuf[0];
							if (mFlexingView != null)
							{
								if (!mFlexingView.performFlexIfNeed(mFloatBuf))
								{
									mFlexingView = null;
								}
							}
						}
					}
				}
				
				if (mFlexingView != null)
				{
					// Converts the buffer back to screen direction, so mLastY becomes y minus the
					// value for the head and y plus it for the foot.
					intercepted = y - (mFlexingView == mFlexibleHead 
							? mFloatBuf[0] : -mFloatBuf[0]);
				}
			}
			
			mLastY = intercepted;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			final int newPointeIndex = ev.getActionIndex();
			mActivePointerId = ev.getPointerId(newPointeIndex);
			mLastY = ev.getY(newPointeIndex);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
		{
			final int upPointerIndex = ev.getActionIndex();
			final int upPointerId = ev.getPointerId(upPointerIndex);
			if (mActivePointerId == upPointerId)
			{
				// When the active pointer lifts, the other of the first two pointers takes over:
				// index 1 if index 0 lifted, otherwise index 0.
				final int newIndex = upPointerIndex == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(newIndex);
				mLastY = ev.getY(newIndex);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mFlexingView != null)
			{
				mFlexingView.endFlexing();
				mFlexingView = null;
			}
			mActivePointerId = INVALID_POINTER_ID;
			break;
		default:
			break;
		}

		// After the list handles the event, setSelection pins it to its first or last item while
		// flexing, so it cannot scroll away from the stretched end.
		boolean handled = super.onTouchEvent(ev);
		if (mFlexingView != null)
		{
			setSelection(mFlexingView == mFlexibleHead ? 0 : getAdapter().getCount() - 1);
		}
		return handled;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Stored for onTouchEvent, which flexes only in SCROLL_STATE_TOUCH_SCROLL.
		mScrollState = scrollState;
		mOnScrollListener.onScrollStateChanged(this, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	/**
	 * Head search runs from position 0; foot search starts at the first footer. Example: 10 items
	 * and 2 footers give count 12, so the search starts at 10.
	 */
	private void updatePosition()
	{
		// A header or footer added before the adapter was set makes getAdapter return the
		// wrapping HeaderViewListAdapter; without one there is no position to find.
		if (!(getAdapter() instanceof HeaderViewListAdapter))
		{
			return;
		}
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) getAdapter();
		if (mFlexibleHead != null)
		{
			mFlexibleHeadPosition = 0;
			while (mFlexibleHead != adapter.getItem(mFlexibleHeadPosition))
			{
				mFlexibleHeadPosition++;
			}
		}
		
		if (mFlexibleFoot != null)
		{
			final int count = adapter.getCount();
			final int footCount = adapter.getFootersCount();
			mFlexibleFootPosition = count - footCount;
			while (mFlexibleFoot != adapter.getItem(mFlexibleFootPosition))
			{
				mFlexibleFootPosition++;
			}
		}
	}

	@Override
	public void onPullTriggerLoad(View v)
	{
		// mIsLoading is set before the listener runs, so flexing is already blocked during the
		// callback.
		mIsLoading = true;
		if (v == mFlexibleHead)
		{
			mOnPullListener.onPullingTriggerLoad(this, PULL_HEAD);
		}
		else if (v == mFlexibleFoot)
		{
			mOnPullListener.onPullingTriggerLoad(this, PULL_FOOT);
		}
	}

	/**
	 * Recomputes head and foot positions on every data change.
	 */
	private class TheDataSetOberver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			super.onChanged();
			updatePosition();
		}
	}
	
	public interface OnPullListener
	{
		/**
		 * 
		 * @param pullType one of {@link PullableListView#PULL_HEAD}, {@link PullableListView#PULL_FOOT}
		 */
		void onPullingTriggerLoad(PullableListView v, int pullType);
	}
}
