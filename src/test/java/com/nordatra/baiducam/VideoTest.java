/*
 * Drives the app's live and recorded video screens end to end under Robolectric, against a fresh
 * Cloud and LanCamera that each test starts and tearDown stops. Each test starts from a signed-in
 * session, clicks views to open screens, takes the newly started activity with Host.follow, and
 * polls UI conditions with Host.waitFor instead of asserting at once. Which stream the player was
 * given is read from the static LivePlayerControl.lastVideoPath, which setUp clears so a value
 * left by an earlier test cannot satisfy a later assertion. Shared helpers define when a list is
 * ready and when a video counts as playing.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControl;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.service.ClipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.Cloud;
import standin.Host;
import standin.LanCamera;

/** Live and recorded video, clips and the My clips page. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Built anew for every test; tests read its cams (recording times) and files (paths in the
     * cloud store) maps.
     */
    private Cloud mCloud;
    private LanCamera mLan;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        // The LAN camera is built on the running cloud, so it has to come after Cloud.start.
        mLan = new LanCamera(mCloud);
        BaiduItf.reset();
        Host.signedIn(mCloud);
        // The field is static and outlives a test, so it is reset before any player starts.
        LivePlayerControl.lastVideoPath = null;
    }

    @After
    public void tearDown() {
        // Stops in the reverse order of setUp: the LAN camera, which was built on the cloud, goes
        // first.
        mLan.stop();
        mCloud.stop();
    }

    /**
     * Waits up to 20 s for exactly two cameras and for row 0 to be laid out, because row()
     * dereferences the view holder without a null check.
     */
    private ContentActivity myCams() {
        final ContentActivity content = Host.nextStart();
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
        Host.waitFor("My cams", () -> list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(0) != null, 20000);
        return content;
    }

    /**
     * Gives a NullPointerException if that position has no view holder yet, so callers wait for
     * layout first.
     */
    private static View row(ContentActivity content, int position) {
        RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A down and an up at the same point 50 ms apart make a tap, not a long press; settling 600 ms
     * lets the posted UI changes run before the caller checks them.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Host.settle(600);
    }

    /**
     * Playing means three things at once: the play button is selected, the progress bar is no
     * longer visible, and the decor view has the fullscreen flag, so the bars are hidden.
     */
    private static void waitPlaying(final PlayActivity play) {
        Host.waitFor("playing", () -> play.findViewById(R.id.img_btn_play).isSelected()
                && play.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE
                && (play.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0,
                10000);
    }

    @Test
    public void liveFromMyCamsPrefersTheLanCameraAndPausesAndResumes() {
        // The LAN camera answers for this device, so the player is expected to get its LAN URL
        // rather than the cloud URL used in the next test.
        mLan.cams.put("CS000000000001", "n42");
        ContentActivity content = myCams();
        row(content, 0).performClick();
        final PlayActivity play = Host.follow(content, PlayActivity.class).get();
        waitPlaying(play);
        assertEquals(mLan.liveUrl("CS000000000001"), LivePlayerControl.lastVideoPath);
        assertEquals("Living room", ((TextView) play.findViewById(R.id.text_view_description)).getText().toString());

        // a tap shows the bars, another hides them
        View panel = play.findViewById(R.id.panel_player);
        // The first tap clears the fullscreen flag and the second sets it again.
        tap(panel);
        assertEquals(0, play.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        tap(panel);
        assertTrue((play.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        View button = play.findViewById(R.id.img_btn_play);
        // A click while playing pauses and deselects the button; the next click resumes, and
        // waitPlaying checks all three playing conditions again.
        button.performClick();
        assertFalse(button.isSelected());
        button.performClick();
        waitPlaying(play);
    }

    @Test
    public void liveWithoutLanReplyPlaysTheCloudUrl() {
        // Nothing is put in mLan.cams here, so no LAN reply comes and the cloud rtmp URL is
        // expected.
        ContentActivity content = myCams();
        row(content, 0).performClick();
        PlayActivity play = Host.follow(content, PlayActivity.class).get();
        waitPlaying(play);
        assertEquals("rtmp://pcs.baidu.com/live/CS000000000001", LivePlayerControl.lastVideoPath);
    }

    @Test
    public void sharedCameraPlaysByShareId() {
        final ContentActivity content = Host.nextStart();
        // The public cams button swaps the fragment in fl_content; the wait makes sure the shared
        // cams page is the one shown.
        content.findViewById(R.id.btn_public_cams).performClick();
        Host.waitFor("the shared cams page", () -> content.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content) instanceof SharedCamsFragment, 5000);
        final RecyclerView grid = (RecyclerView) content.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content).getView().findViewById(R.id.recycler_view);
        Host.waitFor("the shared cams", () -> grid.getAdapter().getItemCount() > 1
                && grid.findViewHolderForAdapterPosition(0) != null, 10000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        PlayActivity play = Host.follow(content, PlayActivity.class).get();
        waitPlaying(play);
        // Polls for up to 5 s instead of asserting once, and passes only when the last player URL
        // equals the shared camera's URL.
        Host.waitFor("the shared camera's URL", () -> "rtmp://pcs.baidu.com/live/CS100000000001"
                .equals(LivePlayerControl.lastVideoPath), 5000);
    }

    /**
     * Opens the recordings of camera row 0 through its video action and returns once the loading
     * bar is gone.
     */
    private PlayBackListActivity recordings(ContentActivity content) {
        row(content, 0).findViewById(R.id.item_action_video).performClick();
        final PlayBackListActivity list = Host.follow(content, PlayBackListActivity.class).get();
        Host.waitFor("the recordings", () -> list.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10000);
        return list;
    }

    /** The date button opens the picker; the picked day is confirmed with the button. */
    private static void pickDay(PlayBackListActivity list, Calendar day) {
        // The same button opens the picker and, clicked again, confirms the date; the settle in
        // between lets the picker appear before updateDate is called.
        list.findViewById(R.id.btn_date).performClick();
        Host.settle(800);
        ((DatePicker) list.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        list.findViewById(R.id.btn_date).performClick();
        Host.settle(1500);
    }

    @Test
    public void recordingsOfAPickedDayPlayWithSeekBar() {
        ContentActivity content = myCams();
        final PlayBackListActivity list = recordings(content);
        final ListView rows = (ListView) list.findViewById(R.id.list_view);
        // today: two recordings (and the header)
        Host.waitFor("today's rows", () -> rows.getAdapter().getCount() == 3, 10000);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(list, yesterday);
        // A count of 2 is one recording plus the header, counted the same way as today's 3.
        Host.waitFor("yesterday's row", () -> rows.getAdapter().getCount() == 2, 10000);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.DAY_OF_MONTH, -5);
        pickDay(list, earlier);
        // Five days back has no recordings, so the list gives way to the no-recordings text.
        Host.waitFor("an empty day", () -> list.findViewById(R.id.text_view_no_play_list).getVisibility() == View.VISIBLE, 10000);

        pickDay(list, Calendar.getInstance());
        // Requiring at least 3 laid-out children as well keeps getChildAt(1) from returning null.
        Host.waitFor("today's rows", () -> rows.getAdapter().getCount() == 3 && rows.getChildCount() >= 3, 10000);
        // Child 0 is the header, so child 1 is the first recording, which spans ten minutes.
        String title = ((TextView) rows.getChildAt(1).findViewById(R.id.text_view_title)).getText().toString();
        assertTrue(title, title.matches("08:00:00-08:10:00"));
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        PlayActivity play = Host.follow(list, PlayActivity.class).get();
        waitPlaying(play);
        SeekBar seek = (SeekBar) play.findViewById(R.id.seek_bar_progress_time);
        assertTrue(seek.isEnabled());
        // A recording plays with a seek bar that can be used and a URL with method=vod.
        assertTrue(LivePlayerControl.lastVideoPath.contains("method=vod"));
        // The 2.5 s wait lets the duration arrive; 08:00:00 to 08:10:00 is 600 s, shown as 10:00.
        Host.settle(2500);
        final TextView time = (TextView) play.findViewById(R.id.text_view_progress_time);
        assertTrue(time.getText().toString().endsWith("/10:00"));

        // a finger drags the seek bar to its middle: playback goes on from 05:00
        long t = SystemClock.uptimeMillis();
        // The gesture starts near the left end at x=10 and ends at half the width, so about 300 s
        // of 600; the pattern accepts 04 or 05 minutes, so the exact pixel-to-time mapping does
        // not matter.
        int y = seek.getHeight() / 2;
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, seek.getWidth() / 2, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, seek.getWidth() / 2, y, 0));
        String seekedTo = time.getText().toString();
        assertTrue(seekedTo, seekedTo.matches("0[45]:\\d\\d/10:00"));
        waitPlaying(play);
        // Converts mm:ss to seconds, so "05:00" gives 300; the wait then needs the time above 300
        // and below 310, which shows playback moving on from the seek point and not jumping.
        final int from = Integer.parseInt(seekedTo.substring(0, 2)) * 60 + Integer.parseInt(seekedTo.substring(3, 5));
        Host.waitFor("the time going on from " + seekedTo, () -> {
            String now = time.getText().toString();
            int at = Integer.parseInt(now.substring(0, 2)) * 60 + Integer.parseInt(now.substring(3, 5));
            return at > from && at < from + 10;
        }, 5000);
    }

    @Test
    public void playByTimeFindsTheRecordingOrFallsBackToLive() {
        // Sixty seconds after the start of the camera's second recording; the assertion below
        // expects playback from that recording's start, t - 60, in seconds.
        long t = mCloud.cams.get("CS000000000001").recordings.get(1)[0] + 60;
        Intent intent = new Intent(PlayActivity.ACTION_PLAY_BY_TIME).putExtra("com.nordatra.baiducam.CAM_DEV_ID", "CS000000000001")
                .putExtra("com.nordatra.baiducam.START_TIME", t);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        waitPlaying(play);
        assertTrue(LivePlayerControl.lastVideoPath.contains("&st=" + (t - 60)));
        assertEquals("Living room", ((TextView) play.findViewById(R.id.text_view_description)).getText().toString());

        // Twenty hours ahead (72000 s) of now is expected to match no recording, so the activity
        // falls back to the camera's live URL.
        intent.putExtra("com.nordatra.baiducam.START_TIME", System.currentTimeMillis() / 1000 + 3600 * 20);
        // A second activity built from the same intent, with only START_TIME replaced.
        play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        waitPlaying(play);
        assertEquals("rtmp://pcs.baidu.com/live/CS000000000001", LivePlayerControl.lastVideoPath);
    }

    @Test
    public void clipIsCopiedToTheCameraFolderAndListedInMyClips() throws Exception {
        ContentActivity content = myCams();
        PlayBackListActivity list = recordings(content);
        final ListView rows = (ListView) list.findViewById(R.id.list_view);
        Host.waitFor("today's rows", () -> rows.getChildCount() >= 3, 10000);
        // The long-click listener is called directly for the first recording; button1 is the
        // confirm dialog's positive button.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.waitFor("the clip", () -> list.getString(R.string.clip_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

        // The service started with ACTION_CHECK_PCS is run here by hand, through create and
        // startCommand, so that the copy in the cloud takes place.
        Intent clip = Host.startedService(list, ClipService.ACTION_CHECK_PCS);
        ServiceController<ClipService> service = Robolectric.buildService(ClipService.class, clip).create();
        service.startCommand(0, 1);
        final String name = clip.getStringExtra("clipName");
        // The clip is expected under the camera's clip folder, named from the intent's clipName
        // extra, with .mp4 added.
        Host.waitFor("the copy", () -> mCloud.files.containsKey("/apps/corsee/CS000000000001/clip/" + name + ".mp4"), 15000);

        content.findViewById(R.id.btn_my_clip).performClick();
        // The My clips page's root view is itself a ListView; the wait passes once it holds one
        // entry.
        Host.waitFor("My clips", () -> {
            View page = content.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
            return page instanceof ListView && ((ListView) page).getCount() == 1;
        }, 10000);
        ListView clips = (ListView) content.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
        // Each entry reads as the camera's description, a colon, and the clip's file name.
        assertEquals("Living room: " + name + ".mp4", clips.getAdapter().getItem(0));
    }
}
