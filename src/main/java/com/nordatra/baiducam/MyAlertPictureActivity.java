/*
 * Shows a camera's alert pictures as a three-column grid with one tile per day folder, followed by
 * a full-width footer row. onCreate starts a PcsBatchRequest for the camera's device id. Its
 * onListListener callback copies at most seven folders into allPicList, and loadingCache pages
 * them into picList, which backs the adapter. Binding a tile lists its folder in the background,
 * then downloads the first file through BaiduItf; onShortRequestResult caches the bytes in picData
 * by folder path and rebinds the tile, which decodes them off the main thread. Tapping a tile
 * opens DetaileAlertPicActivity with the folder path under KEY_PATH.
 */
package com.nordatra.baiducam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.BaiduItf.CamDevice;
import com.nordatra.baiducam.itf.PcsBatchRequest;
import com.nordatra.baiducam.itf.PcsBatchRequest.ListListener;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.widget.PaddingItemDecoration;
import com.nordatra.baiducam.widget.PullHolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAlertPictureActivity extends ActionBarActivity implements OnClickListener, ListListener, ShortRequest.Listener{
	private RecyclerView recyclerview;
	private PullHolderView pullholderview;
	/**
	 * Extra key under which onClick passes the tapped day's folder path to
	 * DetaileAlertPicActivity.
	 */
	public static final String KEY_PATH = "AlertPic_path";
	private CamDevice mCam;
	private PcsBatchRequest batchRequest;
	private BaiduPCSClient baiduApi;
	private String token;
	private View progressBar;
	private FrameLayout noPic;
	/**
	 * Days shown by the adapter; loadingCache appends to it one page at a time from allPicList.
	 */
	private List<PCSCommonFileInfo> picList = new ArrayList<PCSCommonFileInfo>();
	/**
	 * Every day folder received so far, at most seven per onListListener call.
	 */
	private List<PCSCommonFileInfo> allPicList = new ArrayList<PCSCommonFileInfo>();
	// The downloaded picture of each day, by the day's folder path.
	private Map<String, byte[]> picData = new HashMap<String, byte[]>();
	private MyAlertPicAdapter myAdapter;
	private boolean isReface = false;
	private static final String TAG = MyAlertPictureActivity.class.getSimpleName();
	private String date;
	/**
	 * Paging state for loadingCache: count is the page index and starts at -1, so the first call
	 * makes it 0; lastCount up to number is the index range of the page being copied.
	 */
	private int count = -1;
	private TextView loadMore;
	private int lastCount;
	private int number = 0;
	/**
	 * The CamDevice extra must be present, because its deviceId is read for the batch request; the
	 * folder list arrives later through onListListener, which hides the progress bar.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(R.string.alert_title);
		setContentView(R.layout.activity_alert_picture);
		mCam = getIntent().getParcelableExtra(CamDevice.class.getName());
		date = getResources().getString(R.string.alert_date);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this,
				SPAN_COUNT);
		// The footer spans every column, so the grid needs this lookup, and the item decoration
		// takes it too to place its padding.
		GridLayoutManager.SpanSizeLookup spanSizeLookup = new ShareCamSpanSizeLookup();
		gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
		recyclerview = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerview.setClipToPadding(true);
		recyclerview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		myAdapter = new MyAlertPicAdapter();
		recyclerview.setAdapter(myAdapter);
		float density = getResources().getDisplayMetrics().density;
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		recyclerview.setLayoutManager(gridLayoutManager);
		int dividerHeight = getResources().getDimensionPixelOffset(
				R.dimen.cam_list_item_margin);
		recyclerview.addItemDecoration(new PaddingItemDecoration(
				spanSizeLookup, SPAN_COUNT, dividerHeight, myAdapter));
		// Each time scrolling comes to rest, updateRecyclerView inspects the last visible row.
		recyclerview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					updateRecyclerView();
				}
			}
		});
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		noPic = (FrameLayout)findViewById(R.id.flayout_nopic);
		progressBar.setVisibility(View.VISIBLE);
		token = BaiduItf.instance(this).getToken().accessToken;
		batchRequest = new PcsBatchRequest(mCam.deviceId, token);
		batchRequest.setListener(this);
		batchRequest.execute();
		baiduApi = new BaiduPCSClient();
		baiduApi.setAccessToken(token);
	}
	/**
	 * Takes the last attached child in layout order and, if it is the footer, measures how far its
	 * bottom lies below the visible area, bottom padding included.
	 */
	private void updateRecyclerView() {
		int visibleCount = recyclerview.getChildCount();
		View lastVisibleItemView = recyclerview.getChildAt(visibleCount - 1);
		MyViewHolder viewholder = (MyViewHolder) recyclerview.getChildViewHolder(lastVisibleItemView);
		if (viewholder.getItemViewType() == MyAlertPicAdapter.TYPE_LOAD_MORE) {
			int distanceToBottom = lastVisibleItemView.getBottom() - recyclerview.getHeight() + recyclerview.getPaddingBottom();
		}
	}
	@Override
	public void onClick(View v) {
		// Each tile's view carries itself as its tag, set in MyViewHolder, so the holder and its
		// day can be found from the clicked view.
		View viewitem = (View)v.getTag();
		MyViewHolder viewholder = (MyViewHolder)recyclerview.getChildViewHolder(viewitem);
		PCSCommonFileInfo info = viewholder.info;
		String	path = info.path;
		Intent intent = new Intent(MyAlertPictureActivity.this, DetaileAlertPicActivity.class);
		Bundle bundle = new Bundle();
		// Only a view whose id is alert_pic_panel opens the detail screen; any other id does
		// nothing, though the intent is already built.
		switch(v.getId()){
		case R.id.alert_pic_panel:
			Log.d(TAG, "点击了这里"+info.path);
			bundle.putString(MyAlertPictureActivity.KEY_PATH, path);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	public void onListListener(List<PCSCommonFileInfo> list) {
		// A null list means there are no folders: the empty-state frame is shown and the adapter
		// is left as it was.
		if (list == null) {
			noPic.setVisibility(View.VISIBLE);
		} else {
			// Only the first seven folders are kept; for example, a list of ten adds indices 0 to
			// 6, and a list of four adds all four.
			if (list.size() >= 7) {
				for (int i= 0; i<7; i++) {
					allPicList.add(list.get(i));
				}				
			} else {
				for (int i= 0; i<list.size(); i++) {
					allPicList.add(list.get(i));
				}
			}
			// New folders appear only after loadingCache copies them into picList; the notify then
			// redraws the whole grid.
			loadingCache();
			myAdapter.notifyDataSetChanged();
		}
		progressBar.setVisibility(View.GONE);
		Log.d(TAG, "这里经过一次");
	}
	
	// Moves the next page of cached pictures into the displayed list
	private void loadingCache() {
		Log.d(TAG, ""+allPicList.size());
		// Pages are index ranges of allPicList: the first call copies 0 to 8 (nine days), the
		// second 9 to 18 and the third 19 to 28, each cut short at the list's end. With seven days
		// cached, the first call copies indices 0 to 6.
		count++;
		lastCount = number;
		number = count*10+9;
		if (allPicList.size() >= number) {
			if (allPicList.size() == number) {
				Log.d(TAG, "刚好等于");
			}
			for (int i=lastCount; i<number; i++) {
				picList.add(allPicList.get(i));
				Log.d(TAG, allPicList.get(i).path);
			}
		} else if (allPicList.size() < number) {
			for (int i=lastCount; i<allPicList.size(); i++) {
				picList.add(allPicList.get(i));
				Log.d(TAG, allPicList.get(i).path);
			}
		}
	}
	
	@Override
	public void onShortRequestResult(ShortRequest req) {
		switch (req.getType()) {
		case BaiduItf.PcsFile_DOWNLOAD:{
			// The tag is the holder that asked for the download, set in the thumbnail root task.
			MyViewHolder itemholder = req.getTag()	;
			// Cleared so that the next bind of this holder does not cancel a request that has
			// already ended.
			itemholder.thumbnailReq = null;
				if (!req.isSuccess()) {
					Log.d(TAG, "失败获取图片的数据流");
				} else {
					// Keyed by the holder's current folder path, so the bytes outlive recycling
					// and any later bind of that day reuses them without a new download.
					picData.put(itemholder.info.path, req.getData());
					// The rebind sees imageData set and decodes it in thumbnailLoadTask.
					myAdapter.notifyItemChanged(itemholder.position);
					Log.d(TAG, "成功获取图片的数据流");
				}
			
		}
		break;
		}
	}	
	/**
	 * Shows one tile per entry of picList, then one last footer item that always reads the no-more
	 * text.
	 */
	private class MyAlertPicAdapter extends RecyclerView.Adapter<MyViewHolder>{
		static final int TYPE_IMAGE = 0;
		static final int TYPE_LOAD_MORE = 1;
		@Override
		public int getItemCount() {
			int cnt = 0;
			// picList is created with the activity, so the count is always its size plus one; with
			// no days the grid holds only the footer.
			if (picList != null) {
				cnt= picList.size()+1;
			}
			return cnt;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(MyAlertPictureActivity.this);
			View v = null;
			MyViewHolder holder = null;
			switch (viewType) {
			case TYPE_IMAGE:
				v = inflater.inflate(R.layout.list_alert_pic, parent, false);
				holder = new MyViewHolder(v, TYPE_IMAGE);
				break;
			case TYPE_LOAD_MORE:
				v = inflater.inflate(R.layout.list_item_load_more, parent, false);
				// loadMore keeps the text view of the most recently created footer.
				loadMore = (TextView)v.findViewById(R.id.text_view_load_more);
				loadMore.setText(R.string.no_more);
				holder = new MyViewHolder(v, TYPE_LOAD_MORE);
				break;
			default:
				throw new IllegalArgumentException();
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(final MyViewHolder viewholder, int position) {
			// The footer needs no binding; only picture tiles go through the steps below.
			if (position!=getItemCount()-1) {
				if (viewholder != null) {
					// A recycled holder may still have work running for its previous day. After
					// cancel(false), AsyncTask skips onPostExecute, so a stale bitmap or listing
					// can't land on the new day.
					if (viewholder.thumbnailLoadTask != null) {
						viewholder.thumbnailLoadTask.cancel(false);
						viewholder.thumbnailLoadTask = null;
					}
					if (viewholder.thumbnailRootLoadTask != null) {
						viewholder.thumbnailRootLoadTask.cancel(false);
						viewholder.thumbnailRootLoadTask = null;
					}
					if (viewholder.thumbnailReq!= null) {
						viewholder.thumbnailReq.cancel();
						viewholder.thumbnailReq = null;
					}
				}
				viewholder.position = position;
				viewholder.info = picList.get(position);
				// The picture belongs to the day, not to the holder, which is recycled for other
				// days: a day without its picture yet shows the placeholder and looks it up.
				viewholder.imageData = picData.get(viewholder.info.path);
				if (viewholder.imageData == null) {
					viewholder.listThumbnail.setImageResource(R.drawable.thumbnail_default);
				}
				// The title is the alert date prefix plus the last eight characters of the folder
				// path; a path shorter than eight characters makes substring throw.
				int length = viewholder.info.path.length();
				Log.d(TAG, viewholder.info.path.substring(length - 8, length));
				viewholder.dateTitle.setText(date+viewholder.info.path.substring(length -8, length));
				// With no cached bytes, the fetch takes two steps: list the folder, then download
				// its first file, whose result comes back through onShortRequestResult.
				if (viewholder.imageData == null && viewholder.thumbnailRootLoadTask == null) {
					viewholder.thumbnailRootLoadTask = new AsyncTask<String, Void , String>(){

						@Override
						protected String doInBackground(String... params) {
							String file;
							// This runs on the background thread because it lists the folder over
							// the network, newest name first. The first path must be at least 13
							// characters long; a failed or empty listing leaves the placeholder.
							PCSListInfoResponse imageList = baiduApi.list(params[0], "name", "desc");
							if (imageList.list == null || imageList.list.isEmpty()) {
								return null;
							}
							String path = imageList.list.get(0).path;
							int end = path.length();
							// The listed path without its first 13 characters is what
							// pcsFileDownload receives.
							file = path.substring(13, end);
							Log.d(TAG, "file>>>>"+file);
							return file;
						}

						@Override
						protected void onPostExecute(String result) {
							if (result == null) {
								return;
							}
							viewholder.thumbnailRoot = result;
							// The holder rides along as the request's tag, so onShortRequestResult
							// can find the tile and its day.
							viewholder.thumbnailReq = BaiduItf.instance(MyAlertPictureActivity.this).pcsFileDownload(viewholder.thumbnailRoot).setTag(viewholder).request(MyAlertPictureActivity.this);
						}
					};
					viewholder.thumbnailRootLoadTask.execute(viewholder.info.path);
				}	
				if (viewholder.imageData != null) {
					Log.d(TAG, "数据流开始转换为图片");
					if (viewholder.thumbnailLoadTask == null) {
						// Decoding the bytes into a bitmap runs in the background, and
						// onPostExecute sets it on the UI thread.
						viewholder.thumbnailLoadTask = new AsyncTask<MyViewHolder,Void,Bitmap>(){
							private MyViewHolder myviewholder;
							@Override
							protected Bitmap doInBackground(
									MyViewHolder... params) {
								myviewholder = params[0];
								return BitmapFactory.decodeByteArray(myviewholder.imageData, 0, myviewholder.imageData.length);
							}
							@Override
							protected void onPostExecute(Bitmap result) {
								Log.d(TAG, "背景切换为图片");
								viewholder.listThumbnail.setImageBitmap(result);
							}
						};
						viewholder.thumbnailLoadTask.execute(viewholder);
					}
							
				}
			}
		}
		@Override
		public int getItemViewType(int position) {
			// The last position is always the footer, which matches the extra item counted by
			// getItemCount.
			return position == getItemCount() - 1 ? TYPE_LOAD_MORE : TYPE_IMAGE;
		}
	}

	/**
	 * Holds one tile's views and its work in flight; footer holders leave every view field null.
	 */
	private class MyViewHolder extends RecyclerView.ViewHolder{
		private ImageView listThumbnail;
		private byte[] imageData;
		private ShortRequest thumbnailReq;
		private String thumbnailRoot;
		private PCSCommonFileInfo info;
		private TextView dateTitle;
		/**
		 * Adapter position at the last bind; onShortRequestResult uses it to rebind the tile.
		 */
		private int position;
		private AsyncTask<String, Void, String> thumbnailRootLoadTask;
		private AsyncTask<MyViewHolder, Void, Bitmap> thumbnailLoadTask;
		public MyViewHolder(View itemView, int viewType) {
			super(itemView);
			switch (viewType) {
			case MyAlertPicAdapter.TYPE_IMAGE:
				listThumbnail = (ImageView)itemView.findViewById(R.id.img_alert_pic);
				dateTitle = (TextView)itemView.findViewById(R.id.alert_pic_title);
				itemView.setOnClickListener(MyAlertPictureActivity.this);
				itemView.setTag(itemView);
				break;
			default:
				break;
			}
		}	
	}
	/**
	 * Lays out the grid so that each tile takes one column and the footer takes all SPAN_COUNT
	 * columns on a row of its own.
	 */
	private class ShareCamSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			return position == myAdapter.getItemCount() - 1 ? SPAN_COUNT : 1;
		}

		@Override
		public int getSpanGroupIndex(int adapterPosition, int spanCount) {
			// camsCount is the footer's position. For seven days the footer at 7 goes to row (7 +
			// 2) / 3 = 3, after tiles 0 to 6 on rows 0, 0, 0, 1, 1, 1 and 2; rounding up keeps a
			// partly filled last row from sharing a row with the footer.
			int camsCount = myAdapter.getItemCount() - 1;
			return adapterPosition == camsCount ? (camsCount + SPAN_COUNT - 1)
					/ SPAN_COUNT : adapterPosition / SPAN_COUNT;
		}

		@Override
		public int getSpanIndex(int position, int spanCount) {
			// Tiles fill columns 0, 1 and 2 in turn; the footer always starts at column 0.
			return position == myAdapter.getItemCount() - 1 ? 0 : position % SPAN_COUNT;
		}
	}
	

	/**
	 * Column count shared by the layout manager, the span lookup and the item decoration.
	 */
	private static final int SPAN_COUNT = 3;
}
