/*
 * Lists a camera's recorded playback segments for one chosen day and lets the user play or clip a
 * segment. A collapsible date panel (VerticalSettleView) holds a DatePicker and a button. Pressing
 * the button opens the panel; a second press reads the picker, turns the day into a range in epoch
 * seconds and makes the adapter reload. The adapter requests the segment list, then for each bound
 * row asks for a thumbnail list and fetches the first thumbnail's bytes. mState records whether
 * the panel is open; the settle callbacks set it, and the button, the back key and list touches
 * check it. A long press sends a clip request, and on success starts ClipService.
 */
package com.nordatra.baiducam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.service.ClipService;
import com.nordatra.baiducam.widget.DialogBuilder;
import com.nordatra.baiducam.widget.VerticalSettleView;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the list's click and long-click listener and as the date panel's settle listener. The
 * layout must provide every view id looked up in onCreate.
 */
public class PlayBackListActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, VerticalSettleView.OnSettleChangedListener,AdapterView.OnItemLongClickListener {

	private static final String TAG = PlayBackListActivity.class
			.getSimpleName();

	/**
	 * Index into the settle array built in onWindowFocusChanged; its offset is 0, the position
	 * with the picker shown.
	 */
	private static final int INDEX_FOR_DATE_PACKING = 0;

	/**
	 * Index whose settle offset is the picker height, the collapsed position where only the date
	 * button shows.
	 */
	private static final int INDEX_FOR_IDLE = 1;

	private static final int STATE_IDLE = 0;

	private static final int STATE_DATE_PACKING = 1;

	private BaiduItf.CamDevice mCam;

	private ProgressBar mProgressBar;

	private View mNoListView;

	private ListView mListView;

	private VerticalSettleView mDateSettleView;

	private DatePicker mDatePicker;

	private Button mDateButton;

	/**
	 * Measured once, at the first window focus; both heights stay 0 until then.
	 */
	private int mDatePickerHeight;

	/**
	 * Panel height minus picker height; the panel slides up by this much when the list scrolls
	 * down.
	 */
	private int mDateButtonHeight;

	private PlayBackListAdapter mAdapter;

	private int mState = STATE_IDLE;

	/**
	 * Flipped only by the list's scroll listener, so a hide or show runs once per direction
	 * change.
	 */
	private boolean mDateVisible = true;

	private boolean mIsFristCreate = true;

	/**
	 * Midnight, local time, of the committed day. The picker is reset to it whenever the panel
	 * closes.
	 */
	private Calendar mDate;

	private static final boolean DEBUG = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mCam = (BaiduItf.CamDevice) getIntent().getParcelableExtra(
				BaiduItf.CamDevice.class.getName());

		setContentView(R.layout.activity_playback_list);

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mNoListView = findViewById(R.id.text_view_no_play_list);
		mListView = (ListView) findViewById(R.id.list_view);
		mDateSettleView = (VerticalSettleView) findViewById(R.id.fl_date_container);
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		mDateButton = (Button) findViewById(R.id.btn_date);
		mDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closed: open the panel. Open and at rest: commit the picker date, which reloads
				// the list, then close. Presses while the panel is still moving do nothing.
				if (mState == STATE_IDLE)
					mDateSettleView.setCurrentSettle(INDEX_FOR_DATE_PACKING,
							true);
				else if (mState == STATE_DATE_PACKING
						&& mDateSettleView.getScrollState() == ViewPager.SCROLL_STATE_IDLE) {
					updatePickedDate();
					mDateSettleView
							.setCurrentSettle(INDEX_FOR_IDLE, true);
				}
			}
		});

		
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			// Kept across calls so that every event of one gesture is consumed, not just the
			// first.
			boolean eating = false;
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = MotionEventCompat.getActionMasked(event);
				// A touch on the list while the picker is open closes it. The whole gesture up to
				// ACTION_UP or ACTION_CANCEL is consumed, so the list neither scrolls nor clicks.
				if (action == MotionEvent.ACTION_DOWN && mState == STATE_DATE_PACKING) {
					eating = true;
					mDateSettleView.setCurrentSettle(INDEX_FOR_IDLE, true);
				}
				if (eating) {
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
						eating = false;
					return true;
				}
				return false;
			}
		});

		mDateSettleView.setOnSettleChangedListener(this);
		mAdapter = new PlayBackListAdapter();
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Header spacer as tall as the date button, so the first row starts below the button. It
		// shifts list positions by one, which onItemClick allows for.
		View v = new View(this);
		v.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(
						R.dimen.playback_date_button_height)));
		mListView.addHeaderView(v);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int saveFirstVisibelItem = 0;

			int duration = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Acts only when the first visible row changes. For example, moving from row 0 to
				// 2 hides the panel and moving back to 1 shows it again. Above API 12 it slides;
				// older versions toggle visibility.
				if (saveFirstVisibelItem == firstVisibleItem)
					return;
				if (firstVisibleItem > saveFirstVisibelItem && mDateVisible) {
					mDateVisible = false;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
						mDateSettleView.animate()
								.translationY(-mDateButtonHeight)
								.setDuration(duration);
					else
						mDateSettleView.setVisibility(View.GONE);
				} else if (firstVisibleItem < saveFirstVisibelItem
						&& !mDateVisible) {
					mDateVisible = true;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
						mDateSettleView.animate().translationY(0)
								.setDuration(duration);
					else
						mDateSettleView.setVisibility(View.VISIBLE);
				}
				saveFirstVisibelItem = firstVisibleItem;
			}
		});
		// Loads the list for the picker's starting date before the heights are known.
		updatePickedDate();

		// Same day as mDate, formatted in the default locale's date style for the button label.
		Calendar startTime = new GregorianCalendar(mDatePicker.getYear(),
				mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		DateFormat formatter = SimpleDateFormat.getDateInstance();
		mDateButton.setText(formatter.format(startTime.getTime()));
		
	}
	
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizes are only known after layout, so this runs on the first focus gain only. It jumps
		// to the collapsed settle without animation, so the screen starts with just the button
		// visible.
		if (hasFocus && mIsFristCreate) {
			mIsFristCreate = false;
			mDatePickerHeight = mDatePicker.getHeight();
			mDateButtonHeight = mDateSettleView.getHeight() - mDatePickerHeight;
			mDateSettleView.setSettles(new int[] { 0, mDatePickerHeight });
			mDateSettleView.setCurrentSettle(INDEX_FOR_IDLE, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu; the action bar keeps only its up arrow.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open, resting panel. While the panel is moving, or when it is
		// closed, back finishes the activity as usual.
		if (mState == STATE_DATE_PACKING
				&& mDateSettleView.getScrollState() == ViewPager.SCROLL_STATE_IDLE)
			mDateSettleView.setCurrentSettle(INDEX_FOR_IDLE, true);
		else
			super.onBackPressed();
	}

	@Override
	public void onSettleTriggered(VerticalSettleView v, int settledIndex) {
		switch (settledIndex) {
		case INDEX_FOR_DATE_PACKING:
			if (DEBUG)
				Log.d(TAG, "Settle triggered, INDEX_FOR_DATE_PACKING");
			// The state turns to open as soon as an opening settle begins. A closing settle leaves
			// it unchanged until onSettled.
			mState = STATE_DATE_PACKING;

			break;
		case INDEX_FOR_IDLE:
			if (DEBUG)
				Log.d(TAG, "Settle triggered, INDEX_FOR_IDLE");

			// do nothing
			break;
		}
	}

	@Override
	public void onSettled(VerticalSettleView v, int settledIndex) {
		switch (settledIndex) {
		case INDEX_FOR_DATE_PACKING:

			if (DEBUG)
				Log.d(TAG, "Settled, INDEX_FOR_DATE_PACKING");

			mDateButton.setText(R.string.confirm);
			break;
		case INDEX_FOR_IDLE:
			if (DEBUG)
				Log.d(TAG, "Settled, INDEX_FOR_IDLE");

			// Picker changes that were not confirmed, for example when the panel was closed by
			// back or a list touch, are discarded here.
			mDatePicker.init(mDate.get(Calendar.YEAR),
					mDate.get(Calendar.MONTH),
					mDate.get(Calendar.DAY_OF_MONTH), null);

			DateFormat formatter = SimpleDateFormat.getDateInstance();

			mDateButton.setText(formatter.format(mDate.getTime()));
			mState = STATE_IDLE;

			break;
		}
	}

	/**
	 * Builds the range from local midnight to the next local midnight. Adding one calendar day,
	 * rather than 86400 seconds, gives 23 or 25 hours on clock-change days.
	 */
	private void updatePickedDate() {
		mDate = new GregorianCalendar(mDatePicker.getYear(),
				mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		long start_sec = mDate.getTimeInMillis() / 1000L;
		Calendar endDate = (Calendar) mDate.clone();
		endDate.add(Calendar.DAY_OF_MONTH, 1);
		long end_sec = endDate.getTimeInMillis() / 1000L;

		mAdapter.refresh(start_sec, end_sec);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position >= mListView.getHeaderViewsCount()) {
			// id comes from getItemId, the adapter index without the header. With one header,
			// position 1 maps to id 0.
			Item item = (Item) mAdapter.getItem((int) id);
			Intent intent = new Intent(this, PlayActivity.class);
			intent.setAction(PlayActivity.ACTION_PLAY_RECORD);
			intent.putExtra(PlayActivity.EXTRA_CAM_DEV, mCam);
			intent.putExtra(PlayActivity.EXTRA_PLAYBACK_ITEM,
					item.playbackItem);
			startActivity(intent);
		}

	}

	private void onLoadList() {

		mProgressBar.setVisibility(View.VISIBLE);
		mNoListView.setVisibility(View.GONE);
	}

	private void onListLoaded() {
		mProgressBar.setVisibility(View.GONE);
		// Also shows the empty text after a failed list request, since no items were added.
		if (mAdapter.getCount() == 0)
			mNoListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Per-row state. request is the in-flight thumbnail request, or null. thumbnailData holds the
	 * bytes strongly while the item is bound to a row; dataRef holds them softly once its row view
	 * is reused. The shared NO_DATA_REF means nothing has been loaded.
	 */
	private static class Item {
		BaiduItf.PlaybackItem playbackItem;
		ShortRequest request;
		static final SoftReference<byte[]> NO_DATA_REF = new SoftReference<byte[]>(
				null);
		SoftReference<byte[]> dataRef = NO_DATA_REF;
		byte[] thumbnailData;
		boolean hasPopulated;
	}

	private class PlayBackListAdapter extends BaseAdapter implements
			ShortRequest.Listener {
		@SuppressLint("SimpleDateFormat")
		private DateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");
		private List<Item> mItems = new ArrayList<Item>();

		private ShortRequest mGetListRequest;

		public PlayBackListAdapter() {

		}

		/**
		 * Empties the list and redraws it straight away, then requests segments between start and
		 * end. The results arrive in onShortRequestResult.
		 */
		private void refresh(long start, long end) {
			if (mGetListRequest != null) {

				mGetListRequest.cancel();
			}
			for (Item item : mItems) {
				if (item.request != null) {
					if (DEBUG)
						item.request.cancel();
				}
			}
			mItems.clear();
			notifyDataSetChanged();

			BaiduItf itf = BaiduItf.instance(PlayBackListActivity.this);
			mGetListRequest = itf
					.pcsDevGenGetPlayListRequest(mCam, start, end).request(this);

			onLoadList();
		}

		@Override
		public int getCount() {

			return mItems.size();
		}

		@Override
		public Object getItem(int position) {

			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id equals the index into mItems, which onItemClick uses to look up items.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// no view to recycle, inflate a new one
			if (v == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.list_item_playback, parent,
						false);
			} else {
				// for converting View, recycling
				Item oldItem = (Item) v.getTag();
				oldItem.hasPopulated = false; // disable old Item to receive
												// thumbnail

				oldItem.dataRef = new SoftReference<byte[]>(
						oldItem.thumbnailData);

				// Without the strong copy, the bytes can be freed under memory pressure. A later
				// bind recovers them from dataRef if they are still there.
				oldItem.thumbnailData = null;
			}
			// The row's view id stores the position it is bound to, and its tag the item it shows,
			// so the next recycle of this view finds that item even in a newer list.
			v.setId(position);

			// bind the item for this position
			Item item = (Item) getItem(position);
			v.setTag(item);
			item.hasPopulated = true;

			TextView textView = (TextView) v
					.findViewById(R.id.text_view_title);
			ImageView imageView = (ImageView) v
					.findViewById(R.id.image_view_thumbnail);

			// Set timeline text based on start time and end time
			textView.setText(mDateFormat.format(new Date(
					1000L * item.playbackItem.startTime))
					+ "-"
					+ mDateFormat.format(new Date(1000L
							* item.playbackItem.endTime)));

			// The bytes are decoded to a fresh Bitmap on every bind.
			item.thumbnailData = item.dataRef.get();
			if (item.thumbnailData != null) {

				Bitmap bmp = BitmapFactory.decodeByteArray(item.thumbnailData,
						0, item.thumbnailData.length);
				imageView.setImageBitmap(bmp);
			} else {
				imageView.setImageResource(R.drawable.thumbnail_default);

				// At most one request per item. While one is pending, rebinding only shows the
				// default image. The tag carries the position so the result can find the item.
				ShortRequest req = item.request;
				if (req == null) {
					req = BaiduItf.instance(PlayBackListActivity.this)
							.pcsDevGenListThumbnailByTimeRequest(
									mCam.deviceId, item.playbackItem.startTime,
									item.playbackItem.endTime, false);
					item.request = req;
					req.setTag(position);
					req.request(this);

				}
			}

			return v;
		}

		@Override
		public void onShortRequestResult(ShortRequest request) {
			BaiduItf.Request req = (BaiduItf.Request) request;
			// Three request kinds chain together: the play list creates items, a thumbnail list
			// starts a byte fetch for its first URL with the same tag, and the bytes are stored on
			// the item.
			switch (req.getType()) {
			case BaiduItf.PcsDev_GET_PLAY_LIST: {
				boolean well = req.isSuccess();
				if (well) {
					BaiduItf.PlaybackItem[] playbacks = BaiduItf
							.getPlayBackList(req);
					for (BaiduItf.PlaybackItem playback : playbacks) {
						Item item = new Item();
						item.playbackItem = playback;
						mItems.add(item);
					}
				}
				// Cleared so that the next refresh does not cancel a finished request.
				mGetListRequest = null;
				notifyDataSetChanged();
				onListLoaded();
			}
				break;
			case BaiduItf.PcsDev_LIST_THUMBNAIL_BY_TIME: {

				int position = (Integer) req.getTag();
				Item item = (Item) getItem(position);
				item.request = null;
				if (req.isSuccess()) {
					String[] thumbnailURLs = BaiduItf.getThumbnailList(req);
					// Only the first URL is used. With none, or on failure, request stays null, so
					// the next bind of this item asks again.
					if (thumbnailURLs.length > 0) {
						item.request = BaiduItf
								.instance(PlayBackListActivity.this)
								.pcsDevGenThumbnailByListItemRequest(
										thumbnailURLs[0]).setTag(req.getTag())
								.request(this);
					}
				}
			}
				break;
			case BaiduItf.PcsDev_THUMBNAIL_BY_LIST_ITEM: {
				int position = (Integer) req.getTag();
				Item item = (Item) getItem(position);
				item.request = null;
				if (req.isSuccess()) {
					// A bound item keeps the bytes strongly and redraws so getView can decode
					// them; an unbound item keeps them only softly.
					if(item.hasPopulated){
						item.thumbnailData = req.getData();
						notifyDataSetChanged();
					}else{
						item.dataRef = new SoftReference<byte[]>(
								req.getData());
					}
				}
			}
				break;
			}
		}

	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			final int position, long id) {
		// The clip name is the device id, a dash, and the long-press time in this pattern.
		final SimpleDateFormat dateFormat=new SimpleDateFormat("yy-MM-dd-HH-mm-ss");
		final long nowTime=System.currentTimeMillis();
		
		new DialogBuilder(this)
		.setTitle(R.string.vedio_clip)
		
		.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(lItem!=null){
					lItem=null;
				}
				String clicpName=(mCam.deviceId+"-"+dateFormat.format(nowTime));
				clicpFileName=clicpName;
                // parent.getAdapter() is the list's header-aware adapter, so position here counts
                // the header, unlike onItemClick, which uses id.
                lItem=(Item) parent.getAdapter().getItem(position);
                
                BaiduItf itf=BaiduItf.instance(PlayBackListActivity.this);
                itf.pcsDevGenClipMediaRequest(mCam.deviceId,
                		lItem.playbackItem,clicpName).request(ClipMediaListener);
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
		return true;
	}
	

	private String clicpFileName;
    private Item lItem;

	
	/**
	 * On success, starts ClipService with the check action, the clip name kept in clicpFileName,
	 * the device id and the current access token. On failure, only a toast is shown.
	 */
	ShortRequest.Listener ClipMediaListener=new ShortRequest.Listener() {
		
		@Override
		public void onShortRequestResult(ShortRequest req) {
			if(req.isSuccess()){
				Toast.makeText(PlayBackListActivity.this, R.string.clip_success, Toast.LENGTH_SHORT).show();
				// Ask the clip service to check PCS for the clip
				Intent clipIntent=new Intent(PlayBackListActivity.this, ClipService.class);
				clipIntent.setAction(ClipService.ACTION_CHECK_PCS);
				clipIntent.putExtra(ClipService.SERVICE_CLIPNAME, clicpFileName);
				clipIntent.putExtra(ClipService.SERVICE_DEVICE_ID, mCam.deviceId);
				clipIntent.putExtra(ClipService.SERVICE_TOKEN, BaiduItf.instance(PlayBackListActivity.this).getToken().accessToken);
				startService(clipIntent);
			}else {
				Toast.makeText(PlayBackListActivity.this, R.string.clip_fail, Toast.LENGTH_SHORT).show();
				
			}

		}
	};
	

	
	
}
