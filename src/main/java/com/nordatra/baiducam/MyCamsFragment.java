/*
 * Lists the cameras bound to the user's account in a grid, lets the user refresh it by menu or
 * pull-down, and routes per-row taps to live view, playback, settings, alert schedule, alert
 * pictures and unregistration. Every network call is a ShortRequest sent with this fragment as
 * listener, added to one shared request group, and answered in onShortRequestResult, which
 * switches on the request type. Row thumbnails are fetched once per camera holder, kept as encoded
 * bytes, and decoded off the main thread on each bind. The mIsRefreshing flag blocks taps and
 * further refreshes from the moment a list request is sent until its reply arrives.
 */
package com.nordatra.baiducam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;
import com.nordatra.baiducam.push.EventNotificationService;
import com.nordatra.baiducam.utils.SocialShareUtil;
import com.nordatra.baiducam.widget.DialogFactory;
import com.nordatra.baiducam.widget.PaddingItemDecoration;
import com.nordatra.baiducam.widget.PullHolderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, popup-item, popup-dismiss, pull-down and request-result listener, so each
 * callback has to work out which row or request it belongs to from the view's tag or the request's
 * type and tag.
 */
public class MyCamsFragment extends Fragment
        implements ShortRequest.Listener, View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, PullHolderView.OnPullDownToLoadListener {

    private static final String TAG = MyCamsFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Both add guides, wired and wireless, use the add code; onActivityResult refreshes the list
     * on RESULT_OK for either code, so the two codes only keep the flows apart.
     */
    private static final int REQUEST_CODE_ADD_CAM = 2;
    private static final int REQUEST_CODE_MANAGE_CAM = 3;

    /**
     * Per-camera state that outlives view recycling: a row's view holder points at one of these,
     * and a rebind to another row points it elsewhere while the thumbnail bytes stay here.
     */
    private static class ItemHolder {
        BaiduItf.CamDevice cam;

        /**
         * Pending thumbnail download; cleared when its reply arrives or when a refresh cancels it.
         */
        ShortRequest thumbnailReq;
        /**
         * Encoded image bytes as returned by the thumbnail request; null until the first
         * successful reply, and then decoded again on every bind.
         */
        byte[] thumbnailData;
        /**
         * Decode task that is running now; non-null stops a second decode of the same holder from
         * starting while one is in flight.
         */
        AsyncTask<ItemHolder, ?, Bitmap> thumbnailLoadTask;

        ItemHolder(BaiduItf.CamDevice cam) {
            this.cam = cam;
        }
    }

    // online cams are sorted before offline ones
    private static final Comparator<ItemHolder> sCamDevComparator = new Comparator<ItemHolder>() {
        // With lhs online (weight 1) and rhs offline (weight 0) the result is 0 - 1 = -1, so lhs
        // sorts first; equal weights give 0, and Collections.sort is stable, so cameras of the
        // same status keep the order the server sent.
        public int compare(ItemHolder lhs, ItemHolder rhs) {
            int lhsWeight = lhs.cam.status == 0 ? 0 : 1;
            int rhsWeight = rhs.cam.status == 0 ? 0 : 1;
            return rhsWeight - lhsWeight;
        }
    };

    /**
     * Holds the row's views and the ItemHolder it last displayed, which onBindViewHolder uses to
     * cancel stale decoding and the click handlers use to find the camera.
     */
    private class MyCamsViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailImageView;
        private TextView primaryTextView;
        private TextView secondaryTextView;
        private TextView statusTextView;

        private ItemHolder itemHolder;

        public MyCamsViewHolder(View itemView) {
            super(itemView);

            thumbnailImageView = (ImageView) itemView.findViewById(R.id.img_view_cam);
            primaryTextView = (TextView) itemView.findViewById(R.id.text_view_cam_primary);
            secondaryTextView = (TextView) itemView.findViewById(R.id.text_view_cam_secondary);
            statusTextView = (TextView) itemView.findViewById(R.id.text_view_status);

            // The row, the video button and the overflow button all report to the fragment's
            // onClick, which tells them apart by view id.
            itemView.setOnClickListener(MyCamsFragment.this);
            final View itemActionVideo = itemView.findViewById(R.id.item_action_video);
            final View itemActionOverflow = itemView.findViewById(R.id.item_action_overflow);
            itemActionVideo.setOnClickListener(MyCamsFragment.this);
            itemActionOverflow.setOnClickListener(MyCamsFragment.this);

            // Each button carries the row's root view as its tag, so getViewHolderFormSubView can
            // go from any clicked view to the row's ViewHolder.
            itemActionVideo.setTag(itemView);
            itemActionOverflow.setTag(itemView);

            // The root tags itself, so a click on the row resolves the same way as a click on its
            // buttons.
            itemView.setTag(itemView);
        }

    }

    /**
     * Reads straight from mCams; any change to that list has to be followed by a notify call, as
     * the list-result handler does.
     */
    private class MyCamsAdapter extends RecyclerView.Adapter<MyCamsViewHolder> {

        @Override
        public MyCamsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_cam, parent, false);
            MyCamsViewHolder viewHolder = new MyCamsViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final MyCamsViewHolder viewHolder, int position) {
            // The view may be recycled from another camera; cancelling that camera's decode with
            // cancel(false) means AsyncTask skips its onPostExecute, so its bitmap never lands in
            // this row.
            final ItemHolder previousItemHolder = viewHolder.itemHolder;

            if (previousItemHolder != null && previousItemHolder.thumbnailLoadTask != null) {
                previousItemHolder.thumbnailLoadTask.cancel(false);
                previousItemHolder.thumbnailLoadTask = null;
            }

            // position indexes mCams directly, so it must match the order sorted in the
            // list-result handler.
            final ItemHolder itemHolder = mCams.get(position);
            viewHolder.itemHolder = itemHolder;

            // Shown until the decode finishes or the download completes, so a recycled row never
            // shows the previous camera's picture.
            viewHolder.thumbnailImageView.setImageDrawable(mDefaultThumbnailDrawable);

            if (itemHolder.thumbnailData != null) {
                // decode the thumbnail off the main thread
                if (itemHolder.thumbnailLoadTask == null) {
                    // Runs doInBackground on a worker thread and onPostExecute on the main thread,
                    // where the ImageView may be touched.
                    itemHolder.thumbnailLoadTask = new AsyncTask<ItemHolder, Void, Bitmap>() {
                        private ItemHolder itemHolder;

                        @Override
                        protected Bitmap doInBackground(ItemHolder... params) {
                            // The task keeps its own reference to the holder passed to execute,
                            // which onPostExecute needs to clear the running-task field.
                            itemHolder = params[0];
                            return BitmapFactory.decodeByteArray(itemHolder.thumbnailData, 0,
                                    itemHolder.thumbnailData.length);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bmp) {
                            // viewHolder is the one captured at this bind; if it was rebound
                            // meanwhile, the cancel at the start of that bind stopped this call
                            // from running.
                            viewHolder.thumbnailImageView.setImageBitmap(bmp);
                            // A later bind, in this row or another, decodes it again.
                            itemHolder.thumbnailLoadTask = null;
                        }
                    };

                    itemHolder.thumbnailLoadTask.execute(itemHolder);
                }
            } else {
                // No bytes yet: request them, tagged with the holder so the reply handler can
                // store the data and find the row to redraw, and added to the group so onDestroy
                // cancels it.
                itemHolder.thumbnailReq = BaiduItf.instance(getActivity()).pcsDevGenThumbnailByCamDevRequest(itemHolder.cam)
                        .addToGroup(mReqGroup)
                        .setTag(itemHolder)
                        .request(MyCamsFragment.this);
            }

            viewHolder.primaryTextView.setText(itemHolder.cam.description);
            viewHolder.secondaryTextView.setText("ID: " + itemHolder.cam.deviceId);

            // Status 0 is shown as offline with a grey tag; any other value counts as online with
            // a green tag, the same split the comparator uses.
            if (itemHolder.cam.status == 0) {
                viewHolder.statusTextView.setBackgroundColor(getResources().getColor(R.color.item_tag_grey));
                viewHolder.statusTextView.setText(R.string.off_line);
            } else {
                viewHolder.statusTextView.setBackgroundColor(getResources().getColor(R.color.item_tag_green));
                viewHolder.statusTextView.setText(R.string.on_line);
            }
        }

        @Override
        public int getItemCount() {
            return mCams.size();
        }
    }

    private MyCamsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mProgressView;
    private FrameLayout mNoCamView;
    /**
     * Created anew for each settings or unregister flow and dismissed from the control and
     * unregister reply branches.
     */
    private Dialog mWaitDialog;
    private PullHolderView mPullHolderView;

    /**
     * Created in onCreate and replaced in place on each successful list reply, so the adapter
     * always reads the same list object.
     */
    private List<ItemHolder> mCams;
    /**
     * Set when a list request is sent and cleared only when its reply arrives; clicks, popup picks
     * and further refreshes are ignored while it is set.
     */
    private boolean mIsRefreshing;

    private Drawable mDefaultThumbnailDrawable;

    private ListPopupWindow mPopupMenu;

    /**
     * These values are compared with the popup position, so they must follow the order of the
     * entries in R.array.my_cam_ops.
     */
    private static final int ITEM_MENU_ITEM_SETTINGS = 0;
    private static final int ITEM_MENU_ITEM_ALERT_SCHEDULE = 1;
    private static final int ITEM_MENU_ITEM_UNREGISTER = 2;
    private static final int ITEM_MENU_ITEM_ALERT_PICTURE = 3;


    /**
     * Collects every request this fragment sends so onDestroy can cancel them all at once.
     */
    private ShortRequestGroup mReqGroup;

    public static Fragment newInstance() {
        return new MyCamsFragment();
    }

    public MyCamsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for this fragment's refresh and add items to be placed in the activity's options
        // menu.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Must exist before onCreateView, whose refresh loops over the holders.
        mCams = new ArrayList<>();

        mDefaultThumbnailDrawable = getResources().getDrawable(R.drawable.thumbnail_default);

        mReqGroup = new ShortRequestGroup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_cam_list, container, false);

        mPullHolderView = (PullHolderView) v.findViewById(R.id.pull_holder_view);
        mPullHolderView.setOnPullDownToLoadListener(this);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        mRecyclerView.setClipToPadding(false);

        mAdapter = new MyCamsAdapter();

        final int itemMarginPixel = getResources().getDimensionPixelOffset(R.dimen.cam_list_item_margin);
        // Screen width in dp, rounded: 1080 px at density 3.0 gives 360 dp and one column; 1920 px
        // at density 2.0 gives 960 dp and two columns.
        final float density = getResources().getDisplayMetrics().density;
        final int dpWidth = (int) (getResources().getDisplayMetrics().widthPixels / density + 0.5f);
        final int spanCount;
        if (dpWidth >= 640)
            spanCount = 2;
        else
            spanCount = 1;

        // The decoration gets the same span count as the layout manager so its spacing matches the
        // grid.
        mRecyclerView.addItemDecoration(new PaddingItemDecoration(null, spanCount, itemMarginPixel, mAdapter));
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mRecyclerView.setAdapter(mAdapter);

        mProgressView = (ProgressBar) v.findViewById(R.id.progress_bar);
        mNoCamView = (FrameLayout) v.findViewById(R.id.flayout_nocam);
        // Shown until a list reply says otherwise; the refresh below hides it while loading.
        mNoCamView.setVisibility(View.VISIBLE);

        // One popup is shared by all rows; the overflow click sets it to anchor on its button, and
        // the item handler reads the row back from that anchor.
        mPopupMenu = new ListPopupWindow(getActivity());
        mPopupMenu.setWidth(getResources().getDimensionPixelSize(R.dimen.overflow_popup_window_width));
        mPopupMenu.setModal(true);
        mPopupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        mPopupMenu.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.text_item, R.id.text_view, getResources().getStringArray(R.array.my_cam_ops)));
        mPopupMenu.setOnItemClickListener(this);
        mPopupMenu.setOnDismissListener(this);

        // Loads the list each time the view is created, with the full-screen progress bar rather
        // than the pull indicator.
        refreshListShowingProgressing();

        return v;
    }

    @Override
    public void onDestroy() {
        // Every request of this page is in mReqGroup, so no reply reaches a destroyed fragment.
        mReqGroup.cancel();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.action_refresh).setVisible(true);
        menu.findItem(R.id.action_add).setVisible(true);
        menu.findItem(R.id.action_wired_add).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Anything not matched falls through to false so the activity or other fragments can
        // handle it.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshListShowingProgressing();
                break;
            case R.id.action_add:
                Intent intent = new Intent(getActivity(), AddCamGuideActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD_CAM);
                break;
            case R.id.action_wired_add:
                Intent wiredIntent = new Intent(getActivity(), WiredAddCamGuideActivity.class);
                startActivityForResult(wiredIntent, REQUEST_CODE_ADD_CAM);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera added or changed elsewhere is only picked up by a new list request; cancelled
        // results leave the list as it is.
        switch (requestCode) {
            case REQUEST_CODE_ADD_CAM:
                if (resultCode == Activity.RESULT_OK) {
                    refreshListShowingProgressing();
                }
                break;
            case REQUEST_CODE_MANAGE_CAM:
                if (resultCode == Activity.RESULT_OK) {
                    refreshListShowingProgressing();
                }
                break;
        }
    }

    public void onDismiss() {
        // Undoes the selected state set on the overflow button when the popup opened.
        mPopupMenu.getAnchorView().setSelected(false);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While a refresh runs, the rows and their holders are about to be replaced, so the pick
        // is dropped.
        if (mIsRefreshing) {
            return;
        }

        // The anchor is the overflow button that opened the popup; its tag leads back to the row
        // and so to the camera.
        final View anchor = mPopupMenu.getAnchorView();
        final MyCamsViewHolder viewHolder = getViewHolderFormSubView(anchor);
        final ItemHolder itemHolder = viewHolder.itemHolder;
        final BaiduItf.CamDevice cam = itemHolder.cam;
        // Kept until the settings reply arrives, so the thumbnail can go to the manage screen with
        // the camera's parameters.
        WXthumbnail = itemHolder.thumbnailData;

        mPopupMenu.dismiss();

        switch (position) {
            case ITEM_MENU_ITEM_SETTINGS:
                // Settings need the camera's current parameters first; the GET_PARAM reply opens
                // the manage screen, or shows a toast if it fails.
                mWaitDialog = DialogFactory.createWaitDialog(getActivity(), R.string.retriving_cam_info);
                mWaitDialog.show();

                BaiduItf.instance(getActivity()).pcsDevGenCamControlRequest(cam.deviceId,
                        new BaiduItf.ControlInfo(BaiduItf.ControlCmd.GET_PARAM))
                        .setTag(cam)
                        .addToGroup(mReqGroup)
                        .request(this);

                break;
            case ITEM_MENU_ITEM_ALERT_SCHEDULE:
                final Intent intent = new Intent(getActivity(), AlertPushScheduleActivity.class);
                intent.putExtra(BaiduItf.CamDevice.class.getName(), cam);
                startActivity(intent);
                break;
            case ITEM_MENU_ITEM_UNREGISTER:
                // Two confirmations: the first names the device ID, the second warns that records
                // will be lost; only a positive answer to both starts unregisterCam.
                DialogFactory.createQueryDialog(getActivity(), getString(R.string.unregister),
                        String.format(Locale.getDefault(), getString(R.string.query_whether_unregister_dev_or_not), cam.deviceId),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    DialogFactory.createQueryDialog(getActivity(), R.string.unregister,
                                            R.string.warning_unregister_will_lose_record, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        unregisterCam(cam);
                                                    }
                                                }
                                            }).show();
                                }
                            }
                        }).show();
                break;
            case ITEM_MENU_ITEM_ALERT_PICTURE:
                final Intent pictureIntent = new Intent(getActivity(), MyAlertPictureActivity.class);
                pictureIntent.putExtra(BaiduItf.CamDevice.class.getName(), cam);
                startActivity(pictureIntent);
                break;
        }
    }

    public void onClick(View view) {
        // Same refresh guard as the popup handler, since the holder reached through the view may
        // be about to be replaced.
        if (mIsRefreshing) {
            return;
        }

        final MyCamsViewHolder viewHolder = getViewHolderFormSubView(view);
        final ItemHolder itemHolder = viewHolder.itemHolder;
        final BaiduItf.CamDevice cam = itemHolder.cam;

        switch (view.getId()) {
            case R.id.a_cam_list_item:
                // A row whose camera has no device ID cannot be played, so the tap does nothing.
                if (cam.deviceId == null || cam.deviceId.length() == 0) {
                    return;
                }
                final Intent intent = new Intent(getActivity(), PlayActivity.class);
                intent.setAction(PlayActivity.ACTION_PLAY_CAM);
                intent.putExtra(PlayActivity.EXTRA_CAM_DEV, cam);
                startActivity(intent);
                break;
            case R.id.item_action_video:
                final Intent videoIntent = new Intent(getActivity(), PlayBackListActivity.class);
                videoIntent.putExtra(BaiduItf.CamDevice.class.getName(), cam);
                startActivity(videoIntent);
                break;
            case R.id.item_action_overflow:
                // Keeps the button highlighted while the popup is open; onDismiss clears it.
                view.setSelected(true);

                mPopupMenu.setAnchorView(view);
                mPopupMenu.show();

                break;
        }
    }

    /**
     * Refresh with the full-screen progress bar; the pull-down path below does the same request
     * work but keeps the pull view visible with its own indicator.
     */
    private void refreshListShowingProgressing() {
        if (mIsRefreshing) {
            return;
        }

        mIsRefreshing = true;

        // Pending downloads and decodes belong to holders that the reply will discard, so they are
        // stopped before the new list request goes out.
        for (ItemHolder item : mCams) {
            if (item.thumbnailReq != null) {
                item.thumbnailReq.cancel();
                item.thumbnailReq = null;
            }

            if (item.thumbnailLoadTask != null) {
                item.thumbnailLoadTask.cancel(false);
                item.thumbnailLoadTask = null;
            }
        }

        // The result handler sees that the pull view is not waiting and so swaps these
        // visibilities back.
        mPullHolderView.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
        mNoCamView.setVisibility(View.INVISIBLE);

        BaiduItf.instance(getActivity()).pcsDevGenGetMyCamsRequest()
                .addToGroup(mReqGroup)
                .request(this);
    }

    /**
     * Called by the pull view; it leaves the view visible, and the result handler ends the pull
     * through completeLoad instead of touching the progress bar.
     */
    public void OnPullDownToLoad(PullHolderView pullHolderView) {
        if (mIsRefreshing) {
            return;
        }

        mIsRefreshing = true;

        for (ItemHolder item : mCams) {
            if (item.thumbnailReq != null) {
                item.thumbnailReq.cancel();
                item.thumbnailReq = null;
            }

            if (item.thumbnailLoadTask != null) {
                item.thumbnailLoadTask.cancel(false);
                item.thumbnailLoadTask = null;
            }
        }

        BaiduItf.instance(getActivity()).pcsDevGenGetMyCamsRequest()
                .addToGroup(mReqGroup)
                .request(this);
    }

    /**
     * Every reply for this fragment comes here; the request type picks the branch and the tag set
     * at request time identifies the holder or camera.
     */
    public void onShortRequestResult(final ShortRequest req) {
        switch (req.getType()) {
            case BaiduItf.PcsDev_GET_MY_CAMS:
                // Cleared on any reply, success or not, so the user can refresh again.
                mIsRefreshing = false;

                // error 31353: the account has no cams, shown as an empty list
                if (req.isSuccess() || req.getError() == BaiduItf.ERROR_DEV_NOT_EXIST) {
                    // The device-not-exist error is treated like an empty success: the old holders
                    // are dropped and no new ones are made.
                    mCams.clear();
                    if (req.isSuccess()) {
                        BaiduItf.CamDevice[] camDevs = BaiduItf.getCamList((BaiduItf.Request) req);
                        for (BaiduItf.CamDevice dev : camDevs) {
                            ItemHolder itemHolder = new ItemHolder(dev);
                            mCams.add(itemHolder);
                        }

                        // Online cameras move ahead of offline ones before the adapter is told, so
                        // positions match the sorted list.
                        Collections.sort(mCams, sCamDevComparator);
                    }

                    // Ends whichever loading indicator started this refresh: the pull indicator,
                    // or the full-screen progress bar.
                    if (mPullHolderView.isWaitingComplete()) {
                        mPullHolderView.completeLoad();
                    } else {
                        mProgressView.setVisibility(View.INVISIBLE);
                        mPullHolderView.setVisibility(View.VISIBLE);
                    }

                    mAdapter.notifyDataSetChanged();
                    mNoCamView.setVisibility(mCams.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    // On failure the holders are not cleared, so the old rows stay on screen.
                    if (mPullHolderView.isWaitingComplete()) {
                        mPullHolderView.completeLoad();
                    } else {
                        mProgressView.setVisibility(View.INVISIBLE);
                        // The list, as it was, can be pulled down to try again.
                        mPullHolderView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getActivity(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
                }

                break;
            case BaiduItf.PcsDev_THUMBNAIL_BY_CAMDEV:
                // The tag is the holder set in onBindViewHolder; clearing its request field lets a
                // later refresh skip cancelling a finished request.
                final ItemHolder itemHolder = req.getTag();
                itemHolder.thumbnailReq = null;
                if (req.isSuccess()) {
                    itemHolder.thumbnailData = (byte[]) req.getData();
                    // Redrawing the row makes onBindViewHolder find the bytes and start a decode;
                    // if the holder is no longer in mCams, findItemPosition gives -1.
                    mAdapter.notifyItemChanged(findItemPosition(itemHolder));
                }

                break;
            case BaiduItf.PcsDev_CAM_CONTROL:
                // Control replies come from two flows: the LOGOUT sent by unregisterCam and the
                // GET_PARAM sent from the settings item.
                final BaiduItf.ControlCmd cmd = BaiduItf.getControlCommand(req);
                mWaitDialog.dismiss();

                // The LOGOUT branch runs only when unregisterCam set the flag; on success the
                // unregister request follows, tagged with the same camera.
                if(cmd==BaiduItf.ControlCmd.LOGOUT&&mIsUnregister==true){
                    final BaiduItf.CamDevice cam = req.getTag();

                    if (req.isSuccess()) {
                        BaiduItf.instance(getActivity()).pcsDevGenUnregisterCamRequest(cam.deviceId)
                            .setTag(cam).addToGroup(mReqGroup).request(this);
                    }else{
                        mWaitDialog.dismiss();
                        // On logout failure the user picks between buttons: neutral sends the
                        // unregister request without a logout, positive shows the wait dialog
                        // again and resends the same logout request, and any other choice ends the
                        // flow.
                        DialogFactory.createQueryDialog(getActivity(), R.string.unregister,
                            R.string.query_continue_when_unregister_dev_failed, R.string.retry, R.string.cancel, R.string.skip_cam_manually,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            BaiduItf.instance(getActivity()).pcsDevGenUnregisterCamRequest(cam.deviceId)
                                            .setTag(cam).addToGroup(mReqGroup).request(MyCamsFragment.this);
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            mWaitDialog.show();
                                            req.request();
                                            break;
                                    }
                                }
                            }).show();
                    }
                }else if (cmd == BaiduItf.ControlCmd.GET_PARAM) {
                    final BaiduItf.CamDevice cam = req.getTag();

                    BaiduItf.ParamsControlInfo info = null;

                    // The manage screen opens only when the request succeeded and its reply could
                    // be parsed into parameters; otherwise a toast reports the failure.
                    if (req.isSuccess() && (info = BaiduItf.ParamsControlInfo.newInstance((BaiduItf.Request) req)) != null) {
                        final Intent intent = new Intent(getActivity(), CamManageActivity.class);
                        intent.putExtra(BaiduItf.CamDevice.class.getName(), cam);
                        intent.putExtra(BaiduItf.ParamsControlInfo.class.getName(), info);
                        // The thumbnail bytes were captured when the popup item was picked, and
                        // may be null if the download had not finished by then.
                        intent.putExtra(SocialShareUtil.SOCIAL_THUMBNAIL,WXthumbnail);
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_CAM);
                    } else {
                        Toast.makeText(getActivity(), R.string.failed_to_get_cam_info, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case BaiduItf.PcsDev_UNREGISTER_CAM:
                // Closes the dialog shown by unregisterCam or by the retry choice above.
                mWaitDialog.dismiss();
                if (req.isSuccess()) {
                    final BaiduItf.CamDevice cam = req.getTag();

                    // The camera is removed from the list by reloading it, not by editing mCams.
                    refreshListShowingProgressing();

                    // Starts the event notification service with the clear-device-record action
                    // and the removed camera's device ID.
                    final Intent intent = new Intent(EventNotificationService.ACTION_CLEAR_DEVICE_RECORD);
                    intent.setComponent(new ComponentName(getActivity(), EventNotificationService.class));
                    intent.putExtra(EventNotificationService.EXTRA_DEVICE_ID, cam.deviceId);
                    getActivity().startService(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.unregister_failed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Set by unregisterCam; lets the control-reply branch tell an unregister logout apart from
     * other control replies.
     */
    private boolean mIsUnregister;

    /**
     * First step of unregistering: it sends a LOGOUT control command, and only its reply sends the
     * unregister request itself.
     */
    private void unregisterCam(final BaiduItf.CamDevice cam) {
        mIsUnregister=true;

        mWaitDialog = DialogFactory.createWaitDialog(getActivity(), String.format(getString(R.string.performing_unregister), cam.deviceId));
        mWaitDialog.show();

        BaiduItf.instance(getActivity()).pcsDevGenCamControlRequest(cam.deviceId, new BaiduItf.ControlInfo(BaiduItf.ControlCmd.LOGOUT))
            .setTag(cam).addToGroup(mReqGroup).request(this);
    }

    /**
     * Thumbnail bytes of the row last picked from the popup, handed to the manage screen when the
     * settings reply arrives.
     */
    private byte[] WXthumbnail = null;
    // project list item view along the view hierarchy to the item view on recycler view.
    private MyCamsViewHolder getViewHolderFormSubView(View view) {
        // Works for the row and both of its buttons, because each carries the row's root view as
        // its tag.
        View itemView = (View) view.getTag();
        return (MyCamsViewHolder) mRecyclerView.getChildViewHolder(itemView);
    }

    /**
     * Linear search with equals, which ItemHolder inherits as identity: for three holders with the
     * target at index 2 it returns 2; if the target is absent the loop stops at 3 and it returns
     * -1.
     */
    private int findItemPosition(ItemHolder itemHolder) {
        int position = 0;
        for (; position < mCams.size() && !mCams.get(position).equals(itemHolder); position++) ;
        return position < mCams.size() ? position : -1;
    }
}
