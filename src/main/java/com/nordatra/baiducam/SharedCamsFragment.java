/*
 * Shows the user's shared cameras in a two-column grid, followed by one full-width footer row that
 * loads further pages. The first page is requested when the view is created. The menu refresh and
 * the pull-down both request again from offset 0, and a footer fully in view once scrolling stops
 * requests the next page from mLoadStartIndex. mIsRefreshing marks a pending from-start request,
 * and onShortRequestResult uses it to decide whether a list result replaces mCams or appends to
 * it. Thumbnails are fetched only for attached cam rows once scrolling is idle, kept per item in
 * ItemHolder, and decoded at bind time on a background thread.
 */
package com.nordatra.baiducam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;
import com.nordatra.baiducam.widget.PaddingItemDecoration;
import com.nordatra.baiducam.widget.PullHolderView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SharedCamsFragment extends Fragment
		implements ShortRequest.Listener, View.OnClickListener, PullHolderView.OnPullDownToLoadListener {
	private static final String TAG = SharedCamsFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Page size of every list request, and the smallest size a menu refresh asks for.
	 */
	private static final int GET_ITEM_COUNT = 10;

	/**
	 * Grid columns; the footer row spans all of them.
	 */
	private static final int SPAN_COUNT = 2;

	// 在测试阶段，把摄像头数量放大，方便测试
	private static final int CAM_REPEAT_COUNT = DEBUG ? GET_ITEM_COUNT : 1;

	private RecyclerView mRecyclerView;
	private ShareCamAdapter mAdapter;
	private PullHolderView mPullHolderView;
	private View mProgressView;
	private Button mRetryButton;
	/**
	 * Adapter position equals index here for cam rows, and the footer sits at position
	 * mCams.size(); each visible cam appears CAM_REPEAT_COUNT times.
	 */
	private List<ItemHolder> mCams = new ArrayList<>();
	private Drawable mDefaultThumbnailDrawable;
	/**
	 * True while a from-start list request (initial load, menu refresh or pull-down) is pending;
	 * it blocks new refreshes, cam clicks and load-more.
	 */
	private boolean mIsRefreshing;
	/**
	 * Counts every cam the server returned since the last successful refresh, offline ones
	 * included, so the next page starts after hidden cams too.
	 */
	private int mLoadStartIndex;
	/**
	 * Non-null only while a load-more request is pending; updateCamCache starts no other until the
	 * result clears it.
	 */
	private ShortRequest mLoadMoreCamRequest;
	/**
	 * Captured when the footer holder is created, so it is null until the footer has been laid out
	 * once.
	 */
	private TextView mLoadMoreTextView;

	private ShortRequestGroup mRequestGroup = new ShortRequestGroup();

	public static Fragment newInstance() {
		Fragment fragment = new SharedCamsFragment();
		return fragment;
	}

	public SharedCamsFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mDefaultThumbnailDrawable = getResources().getDrawable(R.drawable.thumbnail_default);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_share_cam_list, container, false);

		mRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
		mRecyclerView.setClipToPadding(false);
		mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
		GridLayoutManager.SpanSizeLookup spanSizeLookup = new ShareCamSpanSizeLookup();
		gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
		mAdapter = new ShareCamAdapter();
		mRecyclerView.setLayoutManager(gridLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		int dividerHeight = getResources().getDimensionPixelOffset(R.dimen.cam_list_item_margin);
		mRecyclerView.addItemDecoration(new PaddingItemDecoration(spanSizeLookup, SPAN_COUNT, dividerHeight, mAdapter));
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Thumbnails and load-more start only once scrolling stops, not for every row a
				// fling passes.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					updateCamCache();
				}
			}
		});

		mPullHolderView = (PullHolderView)v.findViewById(R.id.pull_holder_view);
		mPullHolderView.setOnPullDownToLoadListener(this);
		mProgressView = v.findViewById(R.id.progress_bar);
		mRetryButton = (Button)v.findViewById(R.id.button_retry);

		// The list stays hidden behind the progress bar until the first result;
		// onShortRequestResult swaps them back on success and on failure.
		mPullHolderView.setVisibility(View.INVISIBLE);
		mProgressView.setVisibility(View.VISIBLE);
		// The initial load counts as a refresh, so its result clears and fills mCams.
		mIsRefreshing = true;
		mLoadStartIndex = 0;
		BaiduItf.instance(getActivity())
				.pcsDevGenGetSharedCamsRequest(mLoadStartIndex, GET_ITEM_COUNT)
				.addToGroup(mRequestGroup)
				.request(this);

		return v;
	}

	@Override
	public void onDestroy() {
		// Cancels the list requests added to mRequestGroup; thumbnail requests are never added to
		// it.
		mRequestGroup.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);

		menu.findItem(R.id.action_refresh).setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Ignored while a from-start request is pending, so at most one is outstanding.
			if (!mIsRefreshing) {
				mIsRefreshing = true;
				// The refresh reads from the start; the offset follows once it succeeds.
				// Cancelled so the refresh is the only pending list request. A load-more result
				// arriving while mIsRefreshing is true would otherwise be taken as the refresh.
				cancelLoadMoreIfNeed();
				mPullHolderView.setVisibility(View.INVISIBLE);
				mProgressView.setVisibility(View.VISIBLE);
				// A refresh reloads at least as many cams as the user has already scrolled to, so
				// the list does not shrink back to one page.
				int loadCount = GET_ITEM_COUNT;
				int count = mRecyclerView.getChildCount();
				// With fewer than two attached rows the default page size is used.
				if (count > 1) {
					View childView = mRecyclerView.getChildAt(count - 1);
					ShareCamViewHolder viewHolder = (ShareCamViewHolder)mRecyclerView.getChildViewHolder(childView);
					// The last attached child may be the footer, which has no cam; the child
					// before it is then the last visible cam.
					if (viewHolder.getItemViewType() == ShareCamAdapter.TYPE_LOAD_MORE) {
						childView = mRecyclerView.getChildAt(count - 2);
						viewHolder = (ShareCamViewHolder)mRecyclerView.getChildViewHolder(childView);
					}
					int lastVisiblePosition = viewHolder.getPosition();
					// Ceiling division turns rows into distinct cams: with a repeat of 1, position
					// 14 gives 15 cams, which exceeds 10 and becomes loadCount; with a repeat of
					// 10, position 24 gives (24+1+9)/10 = 3.
					int oldLoadedCount = (lastVisiblePosition + 1 + CAM_REPEAT_COUNT - 1) / CAM_REPEAT_COUNT;

					if (loadCount < oldLoadedCount) {
						loadCount = oldLoadedCount;
					}
				}
				// 如果我们已经加载了很多项了，并且用户想一次性重新加载它们
				// 这里故意使用一个请求完成，毕竟这种情况很少见。
				BaiduItf.instance(getActivity())
						.pcsDevGenGetSharedCamsRequest(0, loadCount)
						.addToGroup(mRequestGroup)
						.request(this);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cam_list_item:
			// Clicks are ignored while a from-start request is pending.
			if (!mIsRefreshing) {
				ShareCamViewHolder viewHolder = (ShareCamViewHolder)mRecyclerView.getChildViewHolder(v);
				BaiduItf.CamDevice cam = viewHolder.itemHolder.cam;
				// Status 0 counts as offline, so a toast is shown instead of opening the player.
				if (cam.status == 0) {
					Toast.makeText(getActivity(), R.string.device_off_line, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), PlayActivity.class);
					intent.setAction(PlayActivity.ACTION_PLAY_CAM);
					intent.putExtra(PlayActivity.EXTRA_CAM_DEV, cam);
					startActivity(intent);
				}
			}
			break;
		}
	}

	@Override
	public void onShortRequestResult(ShortRequest req) {
		switch (req.getType()) {
		case BaiduItf.PcsDev_THUMBNAIL_BY_CAMDEV:
			// The tag is the view holder passed to setTag in updateCamCache.
			ShareCamViewHolder viewHolder = req.getTag();
			ItemHolder itemHolder = viewHolder.itemHolder;
			// Cleared on success and on failure, so a later idle pass can request the thumbnail
			// again while data is still missing.
			itemHolder.thumbnailReq = null;
			if (req.isSuccess()) {
				itemHolder.thumbnailData = req.getData();
				// The strong copy serves the row while it stays bound; the soft reference lets a
				// later rebind recover the bytes after onBindViewHolder drops the strong copy.
				itemHolder.thumbnailDataRef = new SoftReference<byte[]>(req.getData());
				// Rebinding the row sends it through the decode path in onBindViewHolder.
				mAdapter.notifyItemChanged(viewHolder.getPosition());
			}
			break;
		case BaiduItf.PcsDev_GET_SHARED_CAMS:
			// 此时mIsRefreshing并不代表当前结果是刷新，只代表是主动发出的
			// 还是通过载入更多载入的。
			boolean isRefreshing = mIsRefreshing;
			mIsRefreshing = false;
			if (req.isSuccess()) {
				// A successful refresh first cancels every item's pending thumbnail request and
				// decode and drops their bytes, then empties the list and resets the offset.
				if (isRefreshing) {
					for (ItemHolder itemHolder1 : mCams) {
						if (itemHolder1.thumbnailReq != null) {
							itemHolder1.thumbnailReq.cancel();
							itemHolder1.thumbnailReq = null;
						}
						if (itemHolder1.loadImageTask != null) {
							itemHolder1.loadImageTask.cancel(false);
							itemHolder1.loadImageTask = null;
						}
						itemHolder1.thumbnailData = null;
					}
					mCams.clear();
					mLoadStartIndex = 0;
				}
				int oldCount = mCams.size();
				BaiduItf.CamDevice[] cams = BaiduItf.getCamList((BaiduItf.Request)req);
				// Advanced by every returned cam: a refresh that returns 12 cams leaves the offset
				// at 12, even if some are hidden below.
				mLoadStartIndex += cams.length;
				int addedCount = 0;
				for (BaiduItf.CamDevice cam : cams) {
					// 将离线状态的摄像机隐藏
					if (cam.status != 0) {
						// Counts distinct visible cams: 10 returned with 3 offline and a repeat of
						// 1 inserts 7 rows starting at oldCount, which pushes the footer down.
						addedCount++;
						for (int i = 0; i < CAM_REPEAT_COUNT; i++) {
							mCams.add(new ItemHolder(cam));
						}
					}
				}
				if (isRefreshing) {
					mAdapter.notifyDataSetChanged();
					// Posted so updateCamCache sees the rows laid out from the new data.
					postUpdateCamCacheIfNeed();

					int childCount = mRecyclerView.getChildCount();
					if (childCount != 0) {
						ShareCamViewHolder viewHolder1 = (ShareCamViewHolder)mRecyclerView.getChildViewHolder(
								mRecyclerView.getChildAt(0));
						viewHolder1.getPosition();
					}
					// A pull-down refresh is ended through the pull view; the initial load and the
					// menu refresh instead swap the progress bar for the list.
					if (mPullHolderView.getState() == PullHolderView.STATE_REFRESHING) {
						mPullHolderView.completeLoad();
					} else {
						mProgressView.setVisibility(View.INVISIBLE);
						mPullHolderView.setVisibility(View.VISIBLE);
					}
				} else {
					mLoadMoreCamRequest = null;
					// An empty page shows the no-more label, but a later idle pass with the footer
					// in view still asks for the next page.
					mLoadMoreTextView.setText(cams.length == 0 ? R.string.no_more : R.string.load_more);
					mAdapter.notifyItemRangeInserted(oldCount, addedCount * CAM_REPEAT_COUNT);
				}
			} else {
				// A failed refresh keeps the old list and offset.
				if (isRefreshing) {
					if (mPullHolderView.getState() == PullHolderView.STATE_REFRESHING) {
						mPullHolderView.completeLoad();
					} else {
						mProgressView.setVisibility(View.INVISIBLE);
						// The list, as it was, can be pulled down to try again.
						mPullHolderView.setVisibility(View.VISIBLE);
					}
				} else {
					// A failed load-more keeps the offset, so the next attempt asks for the same
					// page.
					mLoadMoreCamRequest = null;
					mLoadMoreTextView.setText(R.string.load_more);
				}
				Toast.makeText(getActivity(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void OnPullDownToLoad(PullHolderView pullHolderView) {
		// Same guard as the menu refresh, but a pull-down always asks for one page from offset 0.
		if (!mIsRefreshing) {
			mIsRefreshing = true;
			cancelLoadMoreIfNeed();
			BaiduItf.instance(getActivity())
					.pcsDevGenGetSharedCamsRequest(0, GET_ITEM_COUNT)
					.addToGroup(mRequestGroup)
					.request(this);
		}
	}

	private void cancelLoadMoreIfNeed() {
		if (mLoadMoreCamRequest != null) {
			mLoadMoreCamRequest.cancel();
			mLoadMoreCamRequest = null;
			mLoadMoreTextView.setText(R.string.load_more);
		}
	}

	/**
	 * Starts a thumbnail request for each attached cam row that has neither data nor a pending
	 * request. Then, if no list request is pending and the footer is the last attached child, it
	 * asks for the next page.
	 */
	private void updateCamCache() {
		int count = mRecyclerView.getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = mRecyclerView.getChildAt(i);
			ShareCamViewHolder viewHolder = (ShareCamViewHolder)mRecyclerView.getChildViewHolder(childView);
			if (viewHolder.getItemViewType() == ShareCamAdapter.TYPE_CAM) {
				ItemHolder itemHolder = viewHolder.itemHolder;
				if (itemHolder.thumbnailData == null && itemHolder.thumbnailReq == null) {
					itemHolder.thumbnailReq = BaiduItf.instance(getActivity())
							.pcsDevGenThumbnailByCamDevRequest(itemHolder.cam)
							.setTag(viewHolder)
							.request(this);
				}
			}
		}

		if (!mIsRefreshing && mLoadMoreCamRequest == null) {
			// 有可能在最下面，有可能不是最下面
			View childView = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
			ShareCamViewHolder viewHolder = (ShareCamViewHolder)mRecyclerView.getChildViewHolder(childView);
			if (viewHolder.getItemViewType() == ShareCamAdapter.TYPE_LOAD_MORE) {
				int bottom = childView.getBottom();
				// The footer counts as reached only when its bottom is inside the padded viewport.
				if (bottom <= mRecyclerView.getHeight() - mRecyclerView.getPaddingBottom()) {
					mLoadMoreTextView.setText(R.string.loading_more);
					mLoadMoreCamRequest = BaiduItf.instance(getActivity())
							.pcsDevGenGetSharedCamsRequest(mLoadStartIndex, GET_ITEM_COUNT)
							.addToGroup(mRequestGroup)
							.request(this);
				}
			}
		}
	}

	/**
	 * 在视图布局之后，若列表静止则更新摄像机缓存。
	 */
	private void postUpdateCamCacheIfNeed() {
		getView().post(new Runnable() {
			@Override
			public void run() {
				// Skipped while scrolling; the idle-state scroll listener runs it instead.
				if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
					updateCamCache();
				}
			}
		});
	}

	/**
	 * 列表中每个摄像机项的缩略图状态。
	 */
	private class ItemHolder {

		BaiduItf.CamDevice cam;

		/**
		 * 委托发出的获取缩略图请求。
		 */
		ShortRequest thumbnailReq;

		/**
		 * 缩略图数据，在视图没有被回收利用时候使用
		 */
		byte[] thumbnailData;

		/**
		 * 缩略图数据的软引用，数据在视图被回收利用时候使用。
		 */
		SoftReference<byte[]> thumbnailDataRef;

		/**
		 * 将缩略图数据通过AsyncTask转为Bitmap的任务。
		 */
		AsyncTask<Void, ?, ?> loadImageTask;

		ItemHolder(BaiduItf.CamDevice camDevice) {
			this.cam = camDevice;
		}

	}

	/**
	 * Footer holders leave textView, imageView and itemHolder null, since onBindViewHolder returns
	 * before touching them for the last position.
	 */
	private class ShareCamViewHolder extends RecyclerView.ViewHolder {

		TextView textView;
		ImageView imageView;
		ItemHolder itemHolder;

		public ShareCamViewHolder(View itemView, int type) {
			super(itemView);
			switch (type) {
			case ShareCamAdapter.TYPE_CAM:
				textView = (TextView)itemView.findViewById(R.id.text_view);
				imageView = (ImageView)itemView.findViewById(R.id.img_view_cam);
				break;
			case ShareCamAdapter.TYPE_LOAD_MORE:
				break;
			}
		}
	}

	/**
	 * Positions below getItemCount() - 1 are cams from mCams; the last position is always the
	 * footer.
	 */
	private class ShareCamAdapter extends RecyclerView.Adapter<ShareCamViewHolder> {

		static final int TYPE_CAM = 0;

		static final int TYPE_LOAD_MORE = 1;

		@Override
		public ShareCamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			ShareCamViewHolder holder;
			switch (viewType) {
			case TYPE_CAM:
				View v = inflater.inflate(R.layout.list_item_share_cam, parent, false);
				v.setOnClickListener(SharedCamsFragment.this);
				holder = new ShareCamViewHolder(v, TYPE_CAM);
				break;
			case TYPE_LOAD_MORE:
				v = inflater.inflate(R.layout.list_item_load_more, parent, false);
				mLoadMoreTextView = (TextView)v.findViewById(R.id.text_view_load_more);
				holder = new ShareCamViewHolder(v, TYPE_LOAD_MORE);
				break;
			default:
				throw new IllegalArgumentException();
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ShareCamViewHolder holder, int position) {
			// The footer has nothing to bind.
			if (position == getItemCount() - 1) {
				return;
			}
			// When a recycled holder is rebound, the previous item's thumbnail request and decode
			// are cancelled and its strong bytes dropped; its soft reference stays so the bytes
			// can be recovered later.
			if (holder.itemHolder != null) {
				ItemHolder oldHolder = holder.itemHolder;
				if (oldHolder.thumbnailReq != null) {
					oldHolder.thumbnailReq.cancel();
					oldHolder.thumbnailReq = null;
				}
				if (oldHolder.loadImageTask != null) {
					oldHolder.loadImageTask.cancel(false);
					oldHolder.loadImageTask = null;
				}
				oldHolder.thumbnailData = null;
			}
			ItemHolder itemHolder = mCams.get(position);
			holder.itemHolder = itemHolder;
			holder.textView.setText(itemHolder.cam.description);
			holder.imageView.setImageDrawable(mDefaultThumbnailDrawable);
			// 尝试从软引用中恢复缩略图数据
			if (itemHolder.thumbnailData == null) {
				itemHolder.thumbnailData = itemHolder.thumbnailDataRef == null ? null :
						itemHolder.thumbnailDataRef.get();
			}
			if (itemHolder.thumbnailData != null) {
				// Decoding runs in doInBackground, and onPostExecute applies the bitmap to the
				// holder captured here.
				itemHolder.loadImageTask = new AsyncTask<Void, Void, Bitmap>() {
					private ShareCamViewHolder mViewHolder;
					// Taken now, as a rebind moves the holder on and drops the item's bytes.
					private byte[] mThumbnailData;

					{
						mViewHolder = holder;
						mThumbnailData = holder.itemHolder.thumbnailData;
					}

					@Override
					protected Bitmap doInBackground(Void... params) {
						return BitmapFactory.decodeByteArray(mThumbnailData,
								0, mThumbnailData.length);
					}

					@Override
					protected void onPostExecute(Bitmap bmp) {
						// A rebind cancels this task, and AsyncTask skips onPostExecute for a
						// cancelled task, so this holder still belongs to the item the task
						// started for.
						ItemHolder itemHolder = mViewHolder.itemHolder;
						itemHolder.loadImageTask = null;
						if (bmp != null) {
							mViewHolder.imageView.setImageBitmap(bmp);
						} else {
							// Bytes that fail to decode are forgotten entirely, so the next idle
							// pass requests the thumbnail again.
							itemHolder.thumbnailData = null;
							itemHolder.thumbnailDataRef = null;
						}
					}
				};
				itemHolder.loadImageTask.execute((Void)null);
			}
		}

		@Override
		public int getItemCount() {
			// One extra position for the footer, so the count is never zero.
			return mCams.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position == getItemCount() - 1 ? TYPE_LOAD_MORE : TYPE_CAM;
		}

	}

	private class ShareCamSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

		@Override
		public int getSpanSize(int position) {
			return position == mAdapter.getItemCount() - 1 ? SPAN_COUNT : 1;
		}

		@Override
		public int getSpanGroupIndex(int adapterPosition, int spanCount) {
			int camsCount = mAdapter.getItemCount() - 1;
			// The footer gets the row after the last cam row: with 5 cams, the cams fill groups 0
			// to 2 and the footer at position 5 gets (5+1)/2 = 3, where plain division would give
			// 2.
			return adapterPosition == camsCount ? (camsCount + SPAN_COUNT - 1) / SPAN_COUNT :
					adapterPosition / SPAN_COUNT;
		}

		@Override
		public int getSpanIndex(int position, int spanCount) {
			return position == mAdapter.getItemCount() - 1 ? 0 : position % SPAN_COUNT;
		}

	}

}
