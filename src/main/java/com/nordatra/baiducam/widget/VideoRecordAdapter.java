/*
 * Shows playback records in a RecyclerView, each wrapped in a PlaybackItemHolder that caches its
 * thumbnail bytes through a soft reference. While a row is bound, its holder keeps a strong
 * reference so the bytes are not collected. dispatchLoadThumbnailIfNeed asks the
 * OnRequestThumbnail callback for missing bytes. The caller answers through commitThumbnail, which
 * stores them and rebinds the row, and binding decodes them off the main thread. A map of record
 * lists keyed by an integer day and a day counter are kept for callers; nothing shown here reads
 * them.
 */
package com.nordatra.baiducam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatra.baiducam.R;
import com.nordatra.baiducam.itf.BaiduItf;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoRecordAdapter extends RecyclerView.Adapter<VideoRecordAdapter.PlaybackViewHolder> {

    private static final String TAG = VideoRecordAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Sentinel for "no thumbnail": being non-null it stops further requests, yet binding shows the
     * default image for it. It is matched by identity.
     */
    public static final byte[] DUMMY_THUMBNAIL_DATA = new byte[0];
    /**
     * 24-hour time in the default locale, shared by all view holders.
     */
    private static final DateFormat sTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private Context mContext;
    private OnRequestThumbnail mOnRequestThumbnail;
    private View.OnClickListener mItemViewOnClickListener;
    private List<PlaybackItemHolder> mVideoRecords;
    private int mRecordsOfNDaysBefore;
    private Long mCurrentItemId;
    /**
     * Returned live by getAllRecordsSavedByDay; adding a list under an existing key replaces the
     * old one.
     */
    private Map<Integer, List<BaiduItf.PlaybackItem>> mAllRecordsSavedByDay;

    public VideoRecordAdapter(Context c, OnRequestThumbnail onRequestThumbnail) {
        mContext = c;
        mOnRequestThumbnail = onRequestThumbnail;
        mVideoRecords = new ArrayList<>();
        mAllRecordsSavedByDay = new HashMap<>();
        mRecordsOfNDaysBefore = 0;
        // Stable ids come from each record's startTime, see getItemId.
        setHasStableIds(true);
    }

    public Long getCurrentItemId() {
        return mCurrentItemId;
    }

    public void setCurrentItemId(Long currentItemId) {
        mCurrentItemId = currentItemId;
    }

    public Map<Integer, List<BaiduItf.PlaybackItem>> getAllRecordsSavedByDay() {
        return mAllRecordsSavedByDay;
    }

    public void addRecordsByDay(Integer key, List<BaiduItf.PlaybackItem> value) {
        mAllRecordsSavedByDay.put(key, value);
    }

    public List<BaiduItf.PlaybackItem> getRecordsByDay(Integer key) {
        return mAllRecordsSavedByDay.get(key);
    }

    public int getRecordsOfNDaysBefore() {
        return mRecordsOfNDaysBefore;
    }

    public void setRecordsOfNDaysBefore(int recordsOfNDaysBefore) {
        this.mRecordsOfNDaysBefore = recordsOfNDaysBefore;
    }

    @Override
    public PlaybackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_playback_item, parent, false);
        // The listener is attached when the view is created, so setOnItemViewOnClickedListener has
        // to be called before rows are created; later calls do not reach existing rows.
        v.setOnClickListener(mItemViewOnClickListener);
        return new PlaybackViewHolder(v);
    }

    void setOnItemViewOnClickedListener(View.OnClickListener l) {
        mItemViewOnClickListener = l;
    }

    @Override
    public void onBindViewHolder(PlaybackViewHolder holder, int position) {
        PlaybackItemHolder itemHolder = getItem(position);
        holder.bindPlaybackItemHolder(itemHolder);
    }

    @Override
    public int getItemCount() {
        return mVideoRecords.size();
    }

    @Override
    public long getItemId(int position) {
        return mVideoRecords.get(position).playbackItem.startTime;
    }

    public PlaybackItemHolder getItem(int position) {
        return mVideoRecords.get(position);
    }

    public BaiduItf.PlaybackItem getPlaybackItem(int position) {
        return getItem(position).playbackItem;
    }

    /**
     * Replaces the whole list. An empty list is ignored, leaving the current records shown. The
     * old rows are dropped first so that the following range insert is reported against an empty
     * adapter.
     */
    public void changeRange(List<BaiduItf.PlaybackItem> items) {
        if (items.size() == 0) {
            return;
        }

        if (mVideoRecords.size() > 0) {
            mVideoRecords.clear();
            notifyDataSetChanged();
        }

        PlaybackItemHolder[] holders = new PlaybackItemHolder[items.size()];
        for (int i = 0; i < items.size(); i++) {
            holders[i] = new PlaybackItemHolder(items.get(i));
        }
        mVideoRecords.addAll(0, Arrays.asList(holders));

        notifyItemRangeInserted(0, items.size());
    }

    /**
     * Finds the holder by identity with the exact instance passed to onRequestThumbnail. Throws if
     * that instance is no longer listed, for example after changeRange replaced the list.
     * notifyItemChanged then rebinds the row so the new bytes get decoded.
     */
    public void commitThumbnail(BaiduItf.PlaybackItem item, byte[] thumbnailData) {
        int index = 0;
        PlaybackItemHolder holder = null;
        for (; index < mVideoRecords.size(); ++index) {
            if (mVideoRecords.get(index).playbackItem == item) {
                holder = mVideoRecords.get(index);
                break;
            }
        }
        if (holder == null) {
            throw new IllegalArgumentException("Not the item from onRequestThumbnail()");
        }

        holder.bindThumbnail(thumbnailData);
        notifyItemChanged(index);
    }

    /**
     * isRetriving stops duplicate requests while one is pending. A null from acquireThumbnail
     * means the bytes were never delivered or were collected, so they are requested again.
     */
    void dispatchLoadThumbnailIfNeed(PlaybackViewHolder viewHolder) {
        PlaybackItemHolder itemHolder = viewHolder.itemHolder;
        if (itemHolder.isRetriving) {
            return;
        }
        byte[] thumbnail = itemHolder.acquireThumbnail();
        if (thumbnail == null) {
            itemHolder.isRetriving = true;
            mOnRequestThumbnail.onRequestThumbnail(this, itemHolder.playbackItem);
        }
    }

    static class PlaybackViewHolder extends RecyclerView.ViewHolder {
        ImageView mThumbnailImageView;
        private TextView mTextView;

        PlaybackItemHolder itemHolder;
        private AsyncTask<Void, Void, Bitmap> mLoadThumbnailTask;

        public PlaybackViewHolder(View itemView) {
            super(itemView);
            mThumbnailImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mTextView = (TextView) itemView.findViewById(R.id.text_view);
        }

        void bindPlaybackItemHolder(PlaybackItemHolder holder) {
            if (mLoadThumbnailTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so a decode started for the previous
                // item cannot paint over the recycled view.
                mLoadThumbnailTask.cancel(false);
                mLoadThumbnailTask = null;
            }
            if (itemHolder != null) {
                // Drops the strong reference to the previous item's bytes so only the soft
                // reference remains.
                itemHolder.releaseThumbnail();
                itemHolder = null;
            }
            itemHolder = holder;

            String startTimeString, endTimeString;

            // Multiplying by 1000L turns seconds into milliseconds in long arithmetic.
            startTimeString = sTimeFormat.format(new Date(itemHolder.playbackItem.startTime * 1000L));
            endTimeString = sTimeFormat.format(new Date(itemHolder.playbackItem.endTime * 1000L));
            mTextView.setText(String.format(Locale.getDefault(),
                    itemView.getContext().getString(R.string.record_time_format),
                    startTimeString, endTimeString));

            final byte[] thumbnailData = itemHolder.acquireThumbnail();
            if (thumbnailData != null && thumbnailData != DUMMY_THUMBNAIL_DATA) {
                // The placeholder shows until this item's picture is decoded.
                mThumbnailImageView.setImageResource(R.drawable.thumbnail_default);
                mLoadThumbnailTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // If decoding fails, the placeholder stays.
                        if (bitmap != null) {
                            mThumbnailImageView.setImageBitmap(bitmap);
                        }
                    }
                };
                mLoadThumbnailTask.execute();
            } else {
                mThumbnailImageView.setImageResource(R.drawable.thumbnail_default);
            }
        }
    }

    public interface OnRequestThumbnail {
        void onRequestThumbnail(VideoRecordAdapter adapter, BaiduItf.PlaybackItem item);
    }

    /**
     * Pairs one record with its thumbnail cache. mIsAvailable marks that a view currently shows
     * the record, and while it is set mThumbnail pins the bytes.
     */
    class PlaybackItemHolder {
        BaiduItf.PlaybackItem playbackItem;
        boolean isRetriving = false;

        private SoftReference<byte[]> mThumbnailSoftRef;
        private boolean mIsAvailable = false;
        private byte[] mThumbnail;

        public PlaybackItemHolder(BaiduItf.PlaybackItem item) {
            playbackItem = item;
        }

        private void bindThumbnail(byte[] thumbnailData) {
            // If the row is already bound, the bytes are also pinned strongly, so they survive
            // until the rebind that follows commitThumbnail.
            mThumbnailSoftRef = new SoftReference<>(thumbnailData);
            if (mIsAvailable) {
                mThumbnail = thumbnailData;
            }

            isRetriving = false;
        }

        private byte[] acquireThumbnail() {
            // Marks the holder as bound and pins whatever the soft reference still holds; it
            // returns null if nothing was delivered or the bytes were collected.
            mIsAvailable = true;
            mThumbnail = mThumbnailSoftRef == null ? null : mThumbnailSoftRef.get();
            return mThumbnail;
        }

        private void releaseThumbnail() {
            // Only a bound holder is changed; afterwards the bytes can be collected under memory
            // pressure.
            if (mIsAvailable) {
                mIsAvailable = false;
                mThumbnail = null;
            }
        }

    }
}
