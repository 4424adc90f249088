/*
 * Shows the pictures of one alert. The folder path from the intent is listed through
 * PcsBatchRequest, each listed file becomes an ItemHolder in a horizontal RecyclerView, and
 * tapping a thumbnail shows it in the large image view. On each binding an ItemHolder is in one of
 * three stages: no data yet, so a download ShortRequest is sent; downloaded bytes, decoded by an
 * AsyncTask; or a cached Bitmap, shown directly. A finished download stores the bytes and rebinds
 * that row, which starts the decode step.
 */
package com.nordatra.baiducam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.PcsBatchRequest;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.widget.PullHolderView;

import java.util.ArrayList;
import java.util.List;

public class DetaileAlertPicActivity extends ActionBarActivity implements
		PcsBatchRequest.ListListener, ShortRequest.Listener, View.OnClickListener {

	private static final String TAG = DetaileAlertPicActivity.class
			.getSimpleName();

	private RecyclerView recyclerView;
	private PullHolderView pullHolderView;
	private DetailAlertPicAdapter picAdapter;
	private List<ItemHolder> imageFiles;

	private String token;
	private String path;
	private View progressBar;
	private ImageView bigPic;
	private PcsBatchRequest batchRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		path = bundle.getString("AlertPic_path");
		// Drops the first 13 characters of the passed path; the same cut is applied to each listed
		// file path in onBindViewHolder before it is downloaded.
		path = path.substring(13, path.length());
		token = BaiduItf.instance(this).getToken().accessToken;

		// The title date is the 8 characters from index 15 of the trimmed path, so the path must
		// be at least 23 characters long or substring throws.
		String date = path.substring(15, 15 + 8);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(false);
		actionbar.setTitle(getResources().getString(R.string.alert_date) + date);

		imageFiles = new ArrayList<ItemHolder>();

		setContentView(R.layout.activity_alert_picture_detail);

		bigPic = (ImageView) this.findViewById(R.id.alert_big_pic);
		picAdapter = new DetailAlertPicAdapter();

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
		recyclerView.setClipToPadding(true);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setAdapter(picAdapter);
		LinearLayoutManager linearManager = new LinearLayoutManager(this);
		linearManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(linearManager);

		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);

		// The listing runs asynchronously; onListListener fills imageFiles and hides the progress
		// bar when it returns.
		batchRequest = new PcsBatchRequest(path, token);
		batchRequest.setListener(this);
		batchRequest.execute();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		finish();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListListener(List<BaiduPCSActionInfo.PCSCommonFileInfo> list) {

		// Entries are appended to the existing list; a failed listing (null) adds none.
		for (int i = 0; list != null && i < list.size(); i++) {
			ItemHolder itemHolder = new ItemHolder(list.get(i));
			imageFiles.add(itemHolder);
		}

		picAdapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onShortRequestResult(ShortRequest req) {

		switch (req.getType()) {

		case BaiduItf.PcsFile_DOWNLOAD:
			if (req.isSuccess()) {
				Log.d(TAG, "获取了图片流");
				// The request's tag is the ItemHolder set in onBindViewHolder, so the bytes go
				// back to the row that asked for them. Clearing alertPicReq and rebinding that row
				// moves it on to the decode step.
				ItemHolder itemHolder = req.getTag();
				itemHolder.alertPicReq = null;
				itemHolder.imageData = req.getData();
				picAdapter.notifyItemChanged(findItemPosition(itemHolder));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {

		Log.d(TAG, "点击了一个");
		// Each thumbnail's tag holds its row view (set in PicViewHolder), which is how the tapped
		// view is traced back to its holder and ItemHolder.
		View view = (View) v.getTag();
		PicViewHolder viewHolder = (PicViewHolder) recyclerView
				.getChildViewHolder(view);
		ItemHolder itemHolder = viewHolder.itemHolder;

		Bitmap imageBitmap = null;

		if (itemHolder.imageBitmap != null) {
			imageBitmap = itemHolder.imageBitmap;
		}

		switch (v.getId()) {

		case R.id.img_alert_pic:
			// A tap before the row's bitmap is decoded does nothing.
			if (imageBitmap != null) {
				bigPic.setImageBitmap(imageBitmap);
			}
			break;
		case R.id.text_view_load_more:
			picAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search by equals; ItemHolder keeps Object's equals, so this matches the same
	 * instance. Returns -1 when the holder is no longer in the list.
	 */
	private int findItemPosition(ItemHolder itemHolder) {

		int i = 0;
		while (i < imageFiles.size() && !imageFiles.get(i).equals(itemHolder)) {
			i++;
		}
		if (i >= imageFiles.size()) {
			i = -1;
		}
		return i;
	}

	private class PicViewHolder extends RecyclerView.ViewHolder {

		private ImageView alertImage;

		private ItemHolder itemHolder;

		public PicViewHolder(View itemView, int viewType) {
			super(itemView);

			switch (viewType) {
			case DetailAlertPicAdapter.TYPE_IMAGE:
				alertImage = (ImageView) itemView
						.findViewById(R.id.img_alert_pic);
				break;
			default:
				break;
			}

			// alertImage is only looked up for TYPE_IMAGE, the only type the adapter creates.
			alertImage.setOnClickListener(DetaileAlertPicActivity.this);
			alertImage.setTag(itemView);
		}
	}

	private class DetailAlertPicAdapter extends
			RecyclerView.Adapter<PicViewHolder> {

		private static final int TYPE_IMAGE = 0;

		@Override
		public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v;
			PicViewHolder ret = null;
			LayoutInflater inflater = LayoutInflater
					.from(DetaileAlertPicActivity.this);

			switch (viewType) {
			case TYPE_IMAGE:
				v = inflater.inflate(R.layout.alert_pic, parent, false);
				ret = new PicViewHolder(v, TYPE_IMAGE);
				break;
			default:
				throw new IllegalArgumentException();
			}
			return ret;
		}

		@Override
		public void onBindViewHolder(final PicViewHolder viewHolder, int position) {

			ItemHolder itemHolder;
			itemHolder = viewHolder.itemHolder;
			
			// A recycled holder still points at its previous item: that item's pending decode is
			// cancelled without interrupting, and AsyncTask then skips onPostExecute, so an old
			// bitmap cannot land in the reused view.
			if (itemHolder != null && itemHolder.imageloadTask != null) {
				itemHolder.imageloadTask.cancel(false);
				itemHolder.imageloadTask = null;
			}

			itemHolder = imageFiles.get(position);
			viewHolder.itemHolder = itemHolder;

			int length = itemHolder.fileInfo.path.length();
			// Same 13-character cut as the activity's own path; the result is the download path.
			String path = itemHolder.fileInfo.path
					.substring(13, length);
			Log.d(TAG, path);

			// A decoded picture is shown as it is. With bytes present, decoding runs off the main
			// thread. Without them a download is requested, and its result triggers a rebind that
			// lands here.
			if (itemHolder.imageBitmap != null) {
				viewHolder.alertImage.setImageBitmap(itemHolder.imageBitmap);
			} else if (itemHolder.imageData != null) {

				// A decode already running for this item is not started twice.
				if (itemHolder.imageloadTask == null) {
					itemHolder.imageloadTask = new AsyncTask<ItemHolder, Void, Bitmap>() {
						
						private ItemHolder itemHolder;

						@Override
						protected Bitmap doInBackground(ItemHolder... params) {
							this.itemHolder = params[0];
							return BitmapFactory.decodeByteArray(
									this.itemHolder.imageData, 0,
									this.itemHolder.imageData.length);

						}

						@Override
						protected void onPostExecute(Bitmap result) {
							// The result is written to the holder captured at bind time and cached
							// on the item, so later binds take the first branch.
							viewHolder.alertImage.setImageBitmap(result);
							this.itemHolder.imageBitmap = result;
						}

					};
					itemHolder.imageloadTask.execute(itemHolder);
				}
			} else {
				itemHolder.alertPicReq = BaiduItf
						.instance(DetaileAlertPicActivity.this)
						.pcsFileDownload(path).setTag(itemHolder)
						.request(DetaileAlertPicActivity.this);
			}
		}

		@Override
		public int getItemCount() {

			// Returns 0 while imageFiles is null, so the adapter is safe to query before the list
			// exists.
			return imageFiles == null ? 0 : imageFiles.size();
		}

		@Override
		public int getItemViewType(int position) {

			return TYPE_IMAGE;
		}
	}

	/**
	 * Per-file state that outlives recycled views: listing info, the pending download, raw bytes,
	 * the running decode task and the decoded bitmap.
	 */
	private class ItemHolder {

		BaiduPCSActionInfo.PCSCommonFileInfo fileInfo;

		ShortRequest alertPicReq;

		byte[] imageData;

		AsyncTask<ItemHolder, Void, Bitmap> imageloadTask;

		Bitmap imageBitmap;

		ItemHolder(BaiduPCSActionInfo.PCSCommonFileInfo fileInfo) {
			this.fileInfo = fileInfo;
		}

		ItemHolder() {
		}

	}

}
