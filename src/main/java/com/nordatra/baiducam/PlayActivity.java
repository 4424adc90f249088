/*
 * Plays a camera video full-screen in one of three modes, chosen by the launching intent's action:
 * live view, one recorded segment, or the recording nearest a given time. onCreate builds the GL
 * render view, the native player, the gesture detectors and the control bars, and records the play
 * type. onStart calls begin, which sends the network requests for that type; their replies arrive
 * in onShortRequestResult and mLocalListener, which end in playPath or a failed state. Player
 * callbacks drive the spinner, seek bar, progress text and bar visibility, and onStop cancels
 * every grouped request and closes the player. Taps toggle the bars while playing, and double taps
 * and pinches resize and move the render view inside its panel.
 */
package com.nordatra.baiducam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.glview.GL2RenderJNIView;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControl;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControllerListener;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.LocalDeviceDetectRequest;
import com.nordatra.baiducam.itf.ShortRequest;
import com.nordatra.baiducam.itf.ShortRequestGroup;
import com.nordatra.baiducam.itf.Token;
import com.nordatra.baiducam.utils.SystemUiHider;
import com.nordatra.baiducam.widget.PlayGustureDetector;
import com.nordatra.baiducam.widget.VideoRecordAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class PlayActivity extends Activity implements LivePlayerControllerListener,
        PlayGustureDetector.Listener, ShortRequest.Listener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, VideoRecordAdapter.OnRequestThumbnail,View.OnTouchListener {

    /**
     * Intent actions read in onCreate. Any other action leaves mPlayType at PLAY_TYPE_NONE, so
     * begin falls to its default case and starts nothing.
     */
    public static final String ACTION_PLAY_RECORD = "com.nordatra.baiducam.PLAY_RECORD";
    public static final String ACTION_PLAY_CAM = "com.nordatra.baiducam.PLAY_CAM";
    public static final String ACTION_PLAY_BY_TIME = "com.nordatra.baiducam.PLAY_BY_TIME";
    public static final String EXTRA_PLAYBACK_ITEM = "com.nordatra.baiducam.PLAYBACK_ITEM";
    public static final String EXTRA_CAM_DEV = "com.nordatra.baiducam.CAM_DEV";
    public static final String EXTRA_CAM_DEV_ID = "com.nordatra.baiducam.CAM_DEV_ID";
    public static final String EXTRA_START_TIME = "com.nordatra.baiducam.START_TIME";

    /**
     * The file name in the cache directory that PcsDev_PLAY_BACK replies are written to. Each
     * reply overwrites it before it is played.
     */
    private static final String TMP_PLAY_FILE_NAME = "play_back_data";

    private static final boolean DEBUG = true;
    private static final String TAG = PlayActivity.class.getSimpleName();

    /**
     * Both ids tag PcsDev_GET_PLAY_LIST requests. The reply handler uses them to tell the
     * day-by-day record listing from the search around mStartTime.
     */
    private static final int REQUEST_ID_GET_PLAY_LIST = 1;
    private static final int REQUEST_ID_SEARCH_BY_TIME = 2;

    private static final int PLAY_TYPE_NONE = 0;
    private static final int PLAY_TYPE_INNER_LIVE = 1;
    private static final int PLAY_TYPE_INNER_RECORD = 2;
    private static final int PLAY_TYPE_INNER_BY_TIME = 3;
    private static final int PLAY_TYPE_OUTER = 4;

    private static final int PLAY_STATE_NONE = 0;
    private static final int PLAY_STATE_PREPARING = 1;
    private static final int PLAY_STATE_WAIT_PLAYER = 2;
    private static final int PLAY_STATE_PLAYING = 3;
    private static final int PLAY_STATE_FAILED = 4;

    /**
     * The seek bar runs from 0 to this value. progressLevel and timeByLevel convert between
     * seconds and this scale.
     */
    private static final int MAX_PROGRESS_LEVEL = 10000;
    private static final float SEEK_FACTOR = 0.25f;

    /**
     * The number of earlier days fetched after today's list. Since the counter starts at 0 and is
     * raised only while below 7, eight one-day windows are requested in all.
     */
    private static final int MAX_NUMBER_OF_DAYS_OF_RECORDS = 7;

    private int mPlayType;
    private int mPlayState;
    private SystemUiHider mSystemUiHider;
    private TextView mDescriptionTextView;
    private TextView mProgressTextView;
    private SeekBar mProgressSeek;
    private ProgressBar mProgressBar;
    private View mTopBar;
    private View mBottomBar;
    private View mPlayButton;
    private LivePlayerControl mPlayer;
    private FrameLayout playerPanel;
    private String mURLString;
    private BaiduItf.CamDevice mCam;
    private String mDeviceId;
    private BaiduItf.PlaybackItem mPlaybackItem;
    private long mStartTime;

    /**
     * Media length in seconds, read when the player reports PLAYING. At 0, progressLevel and
     * timeByLevel return 0 and the progress text shows 00:00 as the total.
     */
    private long mMediaDuration = 0;

    private boolean mIsControlEnable;

    private GL2RenderJNIView renderView;

    private String publicToken;

    /**
     * The start, in epoch seconds, of the one-day window being listed, and how many days before
     * today it lies. Each list reply moves the window back by 86400 seconds.
     */
    private long mGettingRecordsStartTime;
    private int mGettingRecordsOfNDaysBefore;

    /**
     * The group holds requests that onStop cancels together. In live mode, mRemoteRequest and
     * mLocalRequest race each other and are set to null once finished, so each reply handler can
     * tell whether the other is still pending.
     */
    private ShortRequestGroup mShortRequestGroup;
    private ShortRequest mRemoteRequest;
    private ShortRequest mLocalRequest;

    private GestureDetector playDetector;
    private ScaleGestureDetector playScale;

    private int widthPlayer,heightPlayer;
    private int height;
    private int width;
    /**
     * Screen size in pixels taken in onCreate. Every zoom step computes its size from this, not
     * from the view's current size.
     */
    private float defaWidth;
    private float defaHeight;
    /**
     * True after a double tap or a scale factor of exactly 2 enlarged the render view to twice the
     * screen size. The next double tap uses it to restore the normal size.
     */
    private boolean isBoost = false;
    /**
     * Throttle for pinch handling. The first onScale call arms it and stores armedTime, and later
     * calls apply a resize only after more than 200 ms have passed.
     */
    private boolean isScaleArmed = false;
    private long armedTime,scaleTime;
    private float x = 0f,y = 0f;
    private float x1 = 0f,y1 = 0f;
    private VideoRecordAdapter mAdapter;

    static {
        // The native libraries load once, when the class is initialised. They must be in place
        // before GL2RenderJNIView and LivePlayerControl are constructed in onCreate.
        System.loadLibrary("audioels");
        System.loadLibrary("glrender");
        System.loadLibrary("ffmpeg");
        System.loadLibrary("liveplayer");
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 19 is KITKAT, the first level that has FLAG_TRANSLUCENT_NAVIGATION, so older devices
        // skip it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_play);

        playerPanel = (FrameLayout) findViewById(R.id.panel_player);
        playerPanel.setKeepScreenOn(true);
        // The render view is built first because its render handle is given to the player at
        // setRender. It fills the panel until a zoom gesture replaces its layout params.
        renderView = new GL2RenderJNIView(getApplicationContext());
        playDetector = new GestureDetector(this, new PlayGestureListener());
        playScale = new ScaleGestureDetector(this, new PlayOnScaleListener());
        playerPanel.addView(renderView, new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT));
        // Every touch on the panel goes through onTouch, which sends it to the tap or pinch
        // detector by pointer count.
        playerPanel.setOnTouchListener(this);

        mTopBar = findViewById(R.id.top_bar);
        mDescriptionTextView = (TextView) findViewById(R.id.text_view_description);
        mBottomBar = findViewById(R.id.bottom_bar);
        mPlayButton = findViewById(R.id.img_btn_play);
        mProgressTextView = (TextView) findViewById(R.id.text_view_progress_time);
        mProgressSeek = (SeekBar) findViewById(R.id.seek_bar_progress_time);
        mProgressBar =(ProgressBar) findViewById(R.id.progress_bar);
        mPlayButton.setOnClickListener(this);
        mProgressSeek.setMax(MAX_PROGRESS_LEVEL);
        mProgressSeek.setOnSeekBarChangeListener(this);

        // The hider hides the navigation bar. ControlBarHider receives its visibility changes and
        // animates the top and bottom bars in step.
        mSystemUiHider = SystemUiHider.getInstance(this, getWindow().getDecorView(),
                SystemUiHider.FLAG_HIDE_NAVIGATION);
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(new ControlBarHider());
        mSystemUiHider.show();

        mPlayer = new LivePlayerControl();
        mPlayer.setRender(renderView.GetRenderHandle());
        mPlayer.setControllerListener(this);
        mPlayer.setOption("clearscreen", "1");

        DisplayMetrics dm = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        defaWidth = dm.widthPixels;
        defaHeight = dm.heightPixels;
        Log.d(TAG,"defaWidth>>>"+defaWidth);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Live mode needs a camera extra, otherwise it throws IllegalArgumentException. The seek
        // bar is hidden because a live stream has no length. The connection-token request is
        // tagged 202, and its reply is stored in publicToken.
        if (ACTION_PLAY_CAM.equals(action)){
            mPlayType = PLAY_TYPE_INNER_LIVE;
            mCam = intent.getParcelableExtra(PlayActivity.EXTRA_CAM_DEV);
            if (mCam == null) {
                Log.d(TAG,"mCam>>>为空");
                throw new IllegalArgumentException();
            }
            mDeviceId = mCam.deviceId;

            mDescriptionTextView.setText(mCam.description);

            mBottomBar.setVisibility(View.GONE);

            BaiduItf.instance(this).pcsDevGenGetConnToken(mCam).setTag(202).request(this);

        } else if (ACTION_PLAY_RECORD.equals(action)) {
            // Record mode throws unless both the camera and the playback item extras are present.
            mPlayType = PLAY_TYPE_INNER_RECORD;
            mCam = intent.getParcelableExtra(PlayActivity.EXTRA_CAM_DEV);
            if (mCam == null) throw new IllegalArgumentException();
            mPlaybackItem = intent.getParcelableExtra(EXTRA_PLAYBACK_ITEM);
            if (mPlaybackItem == null) throw new IllegalArgumentException();
            mDeviceId = mCam.deviceId;

        } else if (ACTION_PLAY_BY_TIME.equals(action)) {
            // By-time mode accepts either a full camera or only its id. With only an id, the
            // camera is looked up later in begin. A missing start time reads as -1 and is
            // rejected. The value is in seconds, as searchStartTime adds seconds to it.
            mPlayType = PLAY_TYPE_INNER_BY_TIME;
            mCam = intent.getParcelableExtra(PlayActivity.EXTRA_CAM_DEV);
            if (mCam == null){
                mDeviceId = intent.getStringExtra(EXTRA_CAM_DEV_ID);
                if (mDeviceId == null) throw new IllegalArgumentException();
            }

            mStartTime = intent.getLongExtra(EXTRA_START_TIME, -1);
            if (mStartTime == -1) throw new IllegalArgumentException();

            mDescriptionTextView.setText(mCam == null ? mDeviceId : mCam.description);

        }

        // The group must exist before onStart calls begin, which adds requests to it.
        mShortRequestGroup = new ShortRequestGroup();

        // resetViews hides the spinner, so the spinner is shown again right after it for the first
        // load.
        resetViews();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart(){
        super.onStart();
        begin();
    }

    @Override
    protected void onStop() {
        mRemoteRequest = null;
        mLocalRequest = null;
        mShortRequestGroup.cancel();
        mPlayer.close();

        super.onStop();
    }

    /**
     * Computes local midnight today in epoch seconds. The milliseconds field is not cleared, but
     * dividing by 1000 drops it. It then requests a 24-hour list that the REQUEST_ID_GET_PLAY_LIST
     * branch extends one day back at a time.
     */
    private void getVideoRecords() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        mGettingRecordsStartTime = calendar.getTimeInMillis() / 1000;
        mGettingRecordsOfNDaysBefore = 0;

        BaiduItf.instance(this).pcsDevGenGetPlayListRequest(mCam, mGettingRecordsStartTime,
                mGettingRecordsStartTime + 24 * 60 * 60).addToGroup(mShortRequestGroup)
                .setId(REQUEST_ID_GET_PLAY_LIST).request(this);
    }

    /**
     * Called from onStart, from the play button when the player is idle, and again after the
     * by-time search picks a mode. It sets PREPARING and starts the work for the current
     * mPlayType.
     */
    public void begin() {
        setState(PLAY_STATE_PREPARING);

        switch (mPlayType) {
        case PLAY_TYPE_INNER_LIVE:
            // mURLString is reset so mLocalListener can tell, if local detection fails, whether
            // the remote request has already supplied a URL.
            mURLString = null;
            // The remote live-URL request and the local-network detection run at the same time.
            // Whichever finishes first decides the order of play, as traced in mLocalListener and
            // the PcsDev_LIVE_PLAY case.
            mRemoteRequest = BaiduItf.instance(this).pcsDevGenLivePlayRequest(mCam)
                .addToGroup(mShortRequestGroup).request(this);
            mLocalRequest = LocalDeviceDetectRequest.instance(mCam.deviceId)
                .addToGroup(mShortRequestGroup).request(mLocalListener);
            break;

        case PLAY_TYPE_INNER_RECORD:
            // A record URL needs no extra request. It is built from the current access token, the
            // device id and the item's start and end times, and is played at once.
            mURLString = "https://pcs.baidu.com/rest/2.0/pcs/device?method=vod&access_token="
                + BaiduItf.instance(this).getToken().getValue(Token.ACCESS_TOKEN) + "&deviceid=" +
                mCam.deviceId+ "&st=" + mPlaybackItem.startTime + "&et=" + mPlaybackItem.endTime;

            Log.d(TAG, "Play record [" + mPlaybackItem.startTime + ", " + mPlaybackItem.endTime + "]");

            playPath(mURLString);
            break;

        case PLAY_TYPE_OUTER:
            playPath(mURLString);
            break;

        // With only a device id, the camera list is fetched first. The PcsDev_GET_MY_CAMS reply
        // finds the camera and then calls searchStartTime.
        case PLAY_TYPE_INNER_BY_TIME:
            if (mCam == null)
                BaiduItf.instance(this).pcsDevGenGetMyCamsRequest().addToGroup(mShortRequestGroup)
                    .request(this);
            else
                searchStartTime();
            break;

        default:
            break;
        }
    }

    /**
     * Lists the recordings in a 24-hour window centred on mStartTime. For mStartTime 100000 the
     * window is [56800, 143200], because 12*60*60 is 43200.
     */
    private void searchStartTime() {
        Log.d(TAG, "Search for the start tiem " + mStartTime);
        long searchStart = mStartTime - 12 * 60 * 60;
        long searchEnd = mStartTime + 12 * 60 * 60;

        BaiduItf.instance(this).pcsDevGenGetPlayListRequest(mCam, searchStart,
            searchEnd).setId(REQUEST_ID_SEARCH_BY_TIME).addToGroup(mShortRequestGroup)
            .request(this);
    }

    /**
     * Puts the controls back to their idle look and shows the system UI if it is hidden. It does
     * not touch the player, so callers close or leave it as needed.
     */
    private void resetViews() {
        mMediaDuration = 0;
        mProgressBar.setVisibility(View.GONE);
        mProgressSeek.setProgress(0);
        mProgressSeek.setEnabled(false);
        mProgressTextView.setText(progressText(0));
        mPlayButton.setSelected(false);

        if (!mSystemUiHider.isVisible()) mSystemUiHider.show();
    }

    /**
     * Formats position and total as minutes and seconds, without folding them into hours. With sec
     * 125 and mMediaDuration 3600 it gives "02:05/60:00".
     */
    private String progressText(long sec) {
        final int nMin = (int) (sec / 60);
        final int nSec = (int) (sec % 60);

        final int totalNMin = (int) (mMediaDuration / 60);
        final int totalNSec = (int) (mMediaDuration % 60);

        return String.format(Locale.getDefault(), "%02d:%02d/%02d:%02d", nMin, nSec, totalNMin, totalNSec);
    }

    /**
     * The product is computed in long because sec is long. With duration 200 and sec 50 this gives
     * 10000*50/200 = 2500.
     */
    private int progressLevel(long sec) {
        return mMediaDuration > 0 ? (int) (MAX_PROGRESS_LEVEL * sec / mMediaDuration) : 0;
    }

    /**
     * The inverse of progressLevel, truncated to whole seconds. With duration 200 and level 2500
     * this gives 200*2500/10000 = 50.
     */
    private long timeByLevel(int level) {
        return mMediaDuration > 0 ? (long) (mMediaDuration * level / MAX_PROGRESS_LEVEL) : 0;
    }

    /**
     * Repeated states are ignored, so onPlayStateChange sees only real transitions, with both the
     * new and the old state.
     */
    private void setState(int sta) {
        if (mPlayState == sta) return ;

        int oldState = mPlayState;
        mPlayState = sta;

        onPlayStateChange(mPlayState, oldState);
    }

    private void onPlayStateChange(int state, int oldState) {
    }

    @Override
    public void onClick(View v) {
        // The play button acts on the player's own status. Idle restarts the whole request chain
        // through begin, playing pauses, and paused resumes. The selected flag follows playing.
        // Any other status is ignored.
        switch (v.getId()) {
        case R.id.img_btn_play: {
            LivePlayerControl.PLAYER_STATUS state = mPlayer.playerstatus();

            if (state == LivePlayerControl.PLAYER_STATUS.PLAYER_IDLE) {
                mProgressBar.setVisibility(View.VISIBLE);
                begin();
            } else if (state == LivePlayerControl.PLAYER_STATUS.PLAYER_PLAYING) {
                mPlayer.pause();
                mPlayButton.setSelected(false);
            } else if (state == LivePlayerControl.PLAYER_STATUS.PLAYER_PAUSED) {
                mPlayer.play();
                mPlayButton.setSelected(true);
            }
        }
            break;

        default:
            break;
        }
    }

    /**
     * Any previous stream is closed before the new path is set and started. The state stays
     * WAIT_PLAYER until the player's callbacks move the UI on.
     */
    private void playPath(String path) {
        mPlayer.close();
        mPlayer.setVideoPath(path);
        mPlayer.start();
        mPlayButton.setSelected(true);
        setState(PLAY_STATE_WAIT_PLAYER);
    }

    /**Animates the top and bottom bars when the system UI visibility changes*/
    private class ControlBarHider implements Runnable, SystemUiHider.OnVisibilityChangeListener {
        /**
         * The scroller runs on a fixed 0 to 1000 scale. Each frame sets each bar's height to its
         * full height times currY/1000.
         */
        private static final int SCROLL_CONSULT = 1000;
        private Scroller mScroller;
        private int mDration;
        /**
         * Full bar heights, taken at the first visibility change while the bars are still laid
         * out. 0 means not yet measured.
         */
        private int mBottomBarHeight;
        private int mTopBarHeight;

        public ControlBarHider() {
            mScroller = new Scroller(PlayActivity.this);
            mDration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onVisibilityChange(boolean visible) {
            // init the values only once
            if (mBottomBarHeight == 0) mBottomBarHeight = mBottomBar.getHeight();
            if (mTopBarHeight == 0) mTopBarHeight = mTopBar.getHeight();

            // If both bars have height 0 the animation starts from 0, otherwise from 1000. It then
            // scrolls to 1000 when showing and to 0 when hiding. Hiding from full height gives
            // start 1000 and dy -1000.
            int start = (mBottomBar.getHeight() == 0 && mTopBar.getHeight() == 0) ? 0 : SCROLL_CONSULT;
            mScroller.startScroll(0, start, 0, visible ? SCROLL_CONSULT - start : -start, mDration);
            // The frame loop runs on the bottom bar's animation timing, and run posts itself again
            // each frame.
            ViewCompat.postOnAnimation(mBottomBar, this);
        }

        @Override
        public void run() {
            // Applies the current offset to both bars. For a 120 px bottom bar at currY 500 the
            // height becomes 60 px. It reposts only while the scroller is still running, so the
            // last frame leaves the bars at 0 or full height.
            boolean isProcessing = mScroller.computeScrollOffset();
            ViewGroup.LayoutParams lp = mBottomBar.getLayoutParams();
            int currY = mScroller.getCurrY();
            lp.height = mBottomBarHeight * currY / SCROLL_CONSULT;
            lp = mTopBar.getLayoutParams();
            lp.height = mTopBarHeight * currY / SCROLL_CONSULT;
            mBottomBar.requestLayout();
            mTopBar.requestLayout();
            if (isProcessing) ViewCompat.postOnAnimation(mBottomBar, this);
        }
    }

    @Override
    public void onTab(PlayGustureDetector detector) {
        // Bars are toggled only during playback, so they stay visible while loading or idle.
        if (mPlayer.playerstatus() == LivePlayerControl.PLAYER_STATUS.PLAYER_PLAYING) {
            mSystemUiHider.toggle();
        }
    }

    @Override
    public void onDrag(PlayGustureDetector detector, int action, float pixs) {
    }

    @Override
    public void onRequestThumbnail(VideoRecordAdapter adapter, BaiduItf.PlaybackItem item) {
        // The thumbnail request carries the item as its tag. The PcsDev_LIST_THUMBNAIL_BY_TIME
        // reply, and the image request it chains, use the tag to hand the result back to the
        // adapter.
        BaiduItf.instance(this).pcsDevGenListThumbnailByTimeRequest(mDeviceId, item.startTime, item.endTime, false).setTag(item).request(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the text here. During playback, onPositionUpdate moves both the
        // thumb and the text.
        if (fromUser) {
            mProgressTextView.setText(progressText(timeByLevel(progress)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses while the thumb is held. Releasing it seeks to the new time.
        mPlayer.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the thumb level back to seconds for the seek and shows the spinner until the
        // player reports playing or buffering ends.
        mPlayer.seekTo(timeByLevel(seekBar.getProgress()));
        mPlayButton.setSelected(true);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayStatusChanged(LivePlayerControl.PLAYER_STATUS state, int value1, int value2) {
        // The log records whether callbacks arrive on the main thread, since they change views
        // directly.
        Log.d(TAG, "onPlayStatusChanged, sta " + state + ", isMain " + (Looper.myLooper() == Looper.getMainLooper()));
        if (state == LivePlayerControl.PLAYER_STATUS.PLAYER_PLAYING) {
            mProgressBar.setVisibility(View.GONE);

            mSystemUiHider.hide();

            // The duration is read only once playing has begun. The seek bar stays disabled until
            // then, so timeByLevel has a real length to scale by.
            mMediaDuration = mPlayer.getDuration();

            mProgressSeek.setEnabled(true);

        } else if (state == LivePlayerControl.PLAYER_STATUS.PLAYER_STOPPED) {
            resetViews();
        } else if (state == LivePlayerControl.PLAYER_STATUS.PLAYER_COMPLETE) {
            // On completion the stream is closed before the views are reset, so the play button's
            // next press finds an idle player and calls begin.
            mPlayer.close();
            resetViews();
        }
    }

    @Override
    public void onCacheStatusChanged(LivePlayerControl.CACHE_STATUS state) {
        // The spinner covers buffering. Playback is resumed explicitly when buffering ends.
        if (state == LivePlayerControl.CACHE_STATUS.CACHE_START) {
            mProgressBar.setVisibility(View.VISIBLE);

        } else if (state == LivePlayerControl.CACHE_STATUS.CACHE_END) {
            mProgressBar.setVisibility(View.GONE);

            mPlayer.play();
        }
    }

    @Override
    public void onError(int err) {
        // A load error only resets the views. mPlayState is left unchanged.
        Toast.makeText(PlayActivity.this, "Load failed", Toast.LENGTH_SHORT).show();
        resetViews();
    }

    @Override
    public void onCachingUpdate(int percent) {

    }

    @Override
    public void onDebugInfoUpdate(String info) {
        Log.d(TAG, "onDebugInfoUpdate, str");
    }

    @Override
    public void onDurationUpdate(int duration) {

    }

    @Override
    public void onPositionUpdate(int timeSec) {
        // The player reports whole seconds. These are mapped onto the 0 to 10000 seek scale and
        // into the text.
        mProgressSeek.setProgress(progressLevel(timeSec));
        mProgressTextView.setText(progressText(timeSec));
    }

    /**
     * Shows hours only when the position or the reference total reaches an hour. 3725 with total
     * 3600 gives "01:02:05", and 125 with total 600 gives "02:05".
     */
    private static String formatTimeSec(long timeSec, long totalRef) {
        final int hours = (int) (timeSec / 3600);
        final int minites = (int) (timeSec % 3600 / 60);
        final int secs = (int) (timeSec % 60);
        final boolean showHour = totalRef >= 3600;

        return new StringBuilder(hours <= 0 && !showHour ? "" : String.format(Locale.getDefault(), "%02d:", hours))
                .append(String.format(Locale.getDefault(), "%02d:%02d", minites, secs)).toString();
    }

    /**
     * Handles the result of local detection in live mode. On success the remote request is
     * cancelled and the local URL is played. On failure the URL from the remote reply is played if
     * that reply already came; if neither source produced one, playback fails. If the remote
     * request is still pending, nothing happens here, and the remote reply plays its URL because
     * mLocalRequest will be null by then.
     */
    private ShortRequest.Listener mLocalListener = new ShortRequest.Listener() {
        @Override
        public void onShortRequestResult(ShortRequest req) {
            Log.d(TAG, "Local detecting, id " + mDeviceId + ", result : " + req.isSuccess());
            if (req.isSuccess()) {
                if (mRemoteRequest != null)
                    mRemoteRequest.cancel();
                mRemoteRequest = null;

                final LocalDeviceDetectRequest localReq = (LocalDeviceDetectRequest) req;
                mURLString = localReq.generateLiveURL();

                playPath(mURLString);

            } else {
                if (mRemoteRequest == null) {
                    if (mURLString == null) {
                        setState(PLAY_STATE_FAILED);
                        resetViews();
                        return;
                    } else
                        playPath(mURLString);
                }
            }
            mLocalRequest = null;
        }
    };

    @Override
    public void onShortRequestResult(ShortRequest request) {
        // Every request in this class is started with this listener and is a BaiduItf.Request, so
        // the cast holds for replies routed here.
        final BaiduItf.Request req = (BaiduItf.Request) request;

        switch (req.getType()) {
        case BaiduItf.PcsDev_LIVE_PLAY:
            // The remote URL is played only once local detection has finished. For example, if the
            // remote reply succeeds first, it only stores mURLString, and a later local failure
            // plays it. A remote failure ends playback only if local detection has also finished.
            if (req.isSuccess()) {
                mURLString = req.getStringValue("url");
                if (mLocalRequest == null)
                    playPath(mURLString);

            } else {
                if (mLocalRequest == null) {
                    setState(PLAY_STATE_FAILED);
                    resetViews();
                }
            }
            mRemoteRequest = null;
            break;

        case BaiduItf.PcsDev_GET_MY_CAMS:
            // Error -1 is shown as a connection failure. Any other error is shown as a failure to
            // get the list.
            if (!req.isSuccess()) {
                Log.d(TAG, "Search device failed, get cam list failed, error " + req.getError()
                    + "msg : " + req.getErrorMsg());
                setState(PLAY_STATE_FAILED);
                resetViews();
                Toast.makeText(this, req.getError() == -1
                        ? R.string.connection_failed
                        : R.string.search_dev_failed_get_list_failed, Toast.LENGTH_SHORT).show();
                break;
            }

            // Linear search by device id. If there is no match, mCam stays null and the failed
            // branch below runs.
            BaiduItf.CamDevice[] cams = BaiduItf.getCamList(req);
            mCam = null;
            for (BaiduItf.CamDevice dev : cams)
                if (mDeviceId.equals(dev.deviceId)) {
                    mCam = dev;
                    break;
                }

            if (mCam == null) {
                Log.d(TAG, "Search device(" + mDeviceId + ") failed, not found");
                setState(PLAY_STATE_FAILED);
                resetViews();
                Toast.makeText(this, R.string.search_dev_failed_not_found,
                    Toast.LENGTH_SHORT).show();
                break;
            }

            Log.d(TAG, "Search device(" + mDeviceId + ") success");
            mDescriptionTextView.setText(mCam.description);
            searchStartTime();
            break;

        case BaiduItf.PcsDev_GET_PLAY_LIST:
            // Error -1 is the only error that stops the walk. Success or any other error merges
            // the list, then requests the previous day while fewer than 7 days have been fetched.
            // This branch returns rather than breaks, so the search-by-time check below is
            // skipped.
            if (req.getId() == REQUEST_ID_GET_PLAY_LIST) {
                if (req.isSuccess() || req.getError() != -1) {
                    mAdapter.changeRange(Arrays.asList(BaiduItf.getPlayBackList(req)));

                    if (mGettingRecordsOfNDaysBefore < MAX_NUMBER_OF_DAYS_OF_RECORDS) {
                        mGettingRecordsOfNDaysBefore++;
                        mGettingRecordsStartTime -= 24 * 60 * 60;
                        BaiduItf.instance(this).pcsDevGenGetPlayListRequest(mCam,
                                mGettingRecordsStartTime, mGettingRecordsStartTime + 24 * 60
                                        * 60).addToGroup(mShortRequestGroup)
                                .setId(REQUEST_ID_GET_PLAY_LIST).request(this);
                    }
                } else
                    Toast.makeText(this, "获取录像失败", Toast.LENGTH_SHORT).show();
                return;
            }

            if (req.getId() == REQUEST_ID_SEARCH_BY_TIME) {
                if (!req.isSuccess()) {
                    Log.d(TAG, "Search by time failed, get cam list failed, error " + req.getError()
                        + "msg : " + req.getErrorMsg());
                    setState(PLAY_STATE_FAILED);
                    resetViews();
                    Toast.makeText(this,
                            req.getError() == -1
                                    ? R.string.connection_failed
                                    : R.string.search_dev_failed_get_list_failed,
                            Toast.LENGTH_SHORT).show();
                    break;
                }

                BaiduItf.PlaybackItem[] items = BaiduItf.getPlayBackList(req);
                int count = items.length;
                // With no items, or a start time at or after the last item's end, there is nothing
                // to play from the recordings, so the activity switches to live mode and hides the
                // seek bar.
                if (count == 0 || mStartTime >= items[count - 1].endTime) {
                    Log.d(TAG, "Search the video record by startTime(" + mStartTime
                        + "), not found, switch to live");
                    mBottomBar.setVisibility(View.GONE);
                    mPlayType = PLAY_TYPE_INNER_LIVE;
                    begin();

                } else {
                    mPlaybackItem = null;
                    // Picks the first item that starts at or after mStartTime or is still running
                    // at that moment. With items [100,200] and [300,400], time 150 picks the first
                    // and time 250 picks the second. The last item always meets endTime >
                    // mStartTime here, so a match is always found.
                    for (BaiduItf.PlaybackItem item : items) {
                        if (item.startTime >= mStartTime || item.endTime > mStartTime) {
                            mPlaybackItem = item;
                            break;
                        }
                    }

                    Log.d(TAG, "Search the video record by startTime(" + mStartTime
                        + "), selected [" + mPlaybackItem.startTime + ", "
                        + mPlaybackItem.endTime + "]");

                    mPlayType = PLAY_TYPE_INNER_RECORD;

                    begin();
                }
            }

            break;

        case BaiduItf.PcsDev_PLAY_BACK:
            mRemoteRequest = null;
            // Error replies and replies with no data both end in the failed state.
            if (!req.isSuccess() || req.getData() == null) {
                setState(PLAY_STATE_FAILED);
                resetViews();
                return ;
            }

            OutputStream os = null;

            try {
                // The whole reply is written to the cache file, replacing its earlier contents,
                // and that path is then played. On IOException the stream is closed, and control
                // falls through to the failed state.
                os = new FileOutputStream(getApplicationContext().getCacheDir() + File.separator
                    + TMP_PLAY_FILE_NAME);
                os.write(req.getData());
                os.close();

                playPath(getApplicationContext().getCacheDir() + File.separator
                    + TMP_PLAY_FILE_NAME);
                return;
            } catch (IOException e) {
                if (os != null) try {
                    os.close();
                } catch (IOException e2) {
                }
            }

            setState(PLAY_STATE_FAILED);
            resetViews();
            break;

        case BaiduItf.PcsDev_LIST_THUMBNAIL_BY_TIME:
        {
            final BaiduItf.PlaybackItem item = req.getTag();

            // Error -1 commits null. Otherwise, an empty list commits the adapter's dummy image
            // and a non-empty one fetches the first URL, keeping the item as its tag.
            if (req.isSuccess() || req.getError() != -1) {
                String[] urls = BaiduItf.getThumbnailList(req);

                if (urls == null || urls.length == 0) {
                    mAdapter.commitThumbnail(item, VideoRecordAdapter.DUMMY_THUMBNAIL_DATA);
                } else {
                    BaiduItf.instance(this).pcsDevGenThumbnailByListItemRequest(urls[0])
                        .setTag(item).request(this);
                }

            } else mAdapter.commitThumbnail(item, null);
        }
            break;

        case BaiduItf.PcsDev_THUMBNAIL_BY_LIST_ITEM:
        {
            final BaiduItf.PlaybackItem item = req.getTag();
            // Commits the image bytes, or null if the fetch failed.
            mAdapter.commitThumbnail(item, req.isSuccess() ? req.getData() : null);
        }
            break;
        case BaiduItf.PcsDev_GET_CONN_TOKEN:
            // Only a successful reply replaces publicToken. Failures are ignored.
            if (req.isSuccess()){
                publicToken = req.getStringValue("conn_token");
                Log.d("publicToken", "conn token received");
            }
            break;
        }
    }

    @Override
    public void onHardDecodeFailed(int code) {

    }

    @Override
    public void onReadedBytes(int bytes) {

    }

    @Override
    public void onWarning(int code) {

    }
    /**
     * Handles single-finger input from onTouch. Scrolls are not used.
     */
    class PlayGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
//单击
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed single taps wait out the double-tap window, so a double tap never also
            // toggles the bars.
            if (mPlayer.playerstatus() == LivePlayerControl.PLAYER_STATUS.PLAYER_PLAYING) {
                mSystemUiHider.toggle();
            }
            return false;
        }
//双击
        @Override
        public boolean onDoubleTap(MotionEvent event) {
         // The first double tap sets the view to twice the screen size and moves its top-left
         // corner to minus the tap point. A tap at (300,500) on a 1080x1920 screen gives a
         // 2160x3840 view at (-300,-500). The next double tap restores the screen size at the
         // origin.
         x = event.getX();
            y = event.getY();
            if (!isBoost){
                isBoost = true;
                width = (int) defaWidth;
                height = (int) defaHeight;
                FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(width*2,height*2);
                renderView.setLayoutParams(params);
                renderView.setX(-x);
                renderView.setY(-y);
            }else{
                width = (int) defaWidth;
                height = (int) defaHeight;

                isBoost = false;
                FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(width,
                        height);
                renderView.setLayoutParams(params);
                renderView.setX(0f);
                renderView.setY(0f);
            }
            return false;
        }
    }
    /**
     * Two-finger input from onTouch. onScale always returns false, so the detector keeps adding up
     * the span change, and getScaleFactor is the total scale since the pinch began rather than
     * since the last event.
     */
    class PlayOnScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
                Log.d(TAG, "距离0>>>" + " x>>" + detector.getFocusX() + " y>>" + detector.getFocusY());
            float scale = detector.getScaleFactor();
            Log.d(TAG, "scale>>" + scale+isBoost);
            // Only one resize happens per arming cycle. The first call stores the time, and the
            // first call more than 200 ms later applies the current factor and disarms.
            if(!isScaleArmed) {
                armedTime = System.currentTimeMillis();
                isScaleArmed = true;
            }else {
                scaleTime = System.currentTimeMillis();
                if((scaleTime-armedTime)>200) {
                    isScaleArmed = false;
                    // Enlarges from the screen size, not the current size, and shifts the view so
                    // the focus point stays in place. Focus (400,600) at scale 1.5 gives a
                    // 1620x2880 view at (-200,-300).
                    if(scale>1&&scale<2f) {
                        width = (int) (defaWidth * scale);
                        height = (int) (defaHeight * scale);
                        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width,
                                height);
                        renderView.setLayoutParams(params1);
                        Log.d(TAG,"放大啦啦啦");
                        renderView.setX(-(detector.getFocusX() * scale - detector.getFocusX()));
                        renderView.setY(-(detector.getFocusY() * scale - detector.getFocusY()));
                    }else if(scale<1){
                        Log.d(TAG,"放大啦啦啦12");
                        widthPlayer = renderView.getWidth();
                        heightPlayer = renderView.getHeight();
                        if (widthPlayer > defaWidth) {
                            width = (int) (widthPlayer * scale);
                            height = (int) (heightPlayer * scale);
                            if (width > defaWidth) {
                                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width,
                                        height);
                                renderView.setLayoutParams(params1);
                                renderView.setX(detector.getFocusX() * scale - detector.getFocusX());
                                renderView.setY(detector.getFocusY() * scale - detector.getFocusY());
                            } else {
                                isBoost = false;
                                width = (int) defaWidth;
                                height = (int) defaHeight;
                                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width,
                                        height);
                                renderView.setLayoutParams(params1);
                                renderView.setX(0f);
                                renderView.setY(0f);
                            }
                        } else if (widthPlayer > defaWidth) {
                            width = (int) (defaWidth);
                            height = (int) (defaHeight);
                            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width,
                                    height);
                            renderView.setLayoutParams(params1);
                            renderView.setX(0);
                            renderView.setY(0);
                        }
                    }else if(scale== 2){
                        Log.d(TAG,"放大啦啦啦2");
                        isBoost = true;
                        width = (int) defaWidth;
                        height = (int) defaHeight;
                        FrameLayout.LayoutParams params2= new FrameLayout.LayoutParams(width*2,height*2);
                        renderView.setLayoutParams(params2);
                        renderView.setX(0f);
                        renderView.setY(0f);
                    }
                }
            }

                return false;
    }
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
            if (event.getPointerCount() == 1) {
                playDetector.onTouchEvent(event);
            } else if (event.getPointerCount() == 2) {
                playScale.onTouchEvent(event);
            }
        return true;
    }
}
