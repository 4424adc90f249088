/*
 * Drives the alert-picture screens and the alert push schedule screen through the app's own UI
 * under Robolectric, against a Cloud that each test starts fresh and stops afterwards. Every test
 * begins signed in, with My cams listing two cameras. It then picks an entry from a row's overflow
 * menu, follows the activity that entry starts, and polls views with Host.waitFor until the
 * asynchronous loads land. Assertions read both the screen and the Cloud's recorded requests,
 * files and camera state. The tests lock Cloud's requests and files collections before iterating
 * or changing them.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nordatra.baiducam.itf.BaiduItf;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Cloud;
import standin.Host;

/** Alert pictures and the alert push schedule. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Started in setUp and stopped in tearDown; tests edit its cams and files and count its
     * requests.
     */
    private Cloud mCloud;
    private ContentActivity mContent;
    private MyCamsFragment mMyCams;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        BaiduItf.reset();
        Host.signedIn(mCloud);
        mContent = Host.nextStart();
        mMyCams = (MyCamsFragment) mContent.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        final RecyclerView list = (RecyclerView) mContent.findViewById(R.id.recycler_view);
        // Both rows must exist and row 1 must have a bound holder, because chooseOp(1, ...) clicks
        // inside that holder; sign-in plus the first listing gets a 20 s budget.
        Host.waitFor("My cams", () -> list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(1) != null, 20000);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /**
     * The overflow click must come first, since it picks the camera the menu acts on; onItemClick
     * is then called directly with the menu position as both position and id. Here position 1
     * opens the schedule and 3 the alert pictures.
     */
    private void chooseOp(int row, int position) {
        RecyclerView list = (RecyclerView) mContent.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_action_overflow).performClick();
        mMyCams.onItemClick(null, null, position, position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the cell shows a downloaded picture (64 px wide) rather than the placeholder. */
    private static boolean isPicture(View cell) {
        // A null drawable or any other drawable type or width yields false.
        Object d = ((ImageView) cell.findViewById(R.id.img_alert_pic)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    private int downloads() {
        int n = 0;
        // Holding the requests lock keeps the list from changing while it is iterated.
        synchronized (mCloud.requests) {
            for (String r : mCloud.requests) {
                n += r.contains("method=download") ? 1 : 0;
            }
        }
        return n;
    }

    private MyAlertPictureActivity pictures() {
        // Alert pictures of the first camera. Callers start with the grid holding three items and
        // item 1 already showing its downloaded picture.
        chooseOp(0, 3);
        final MyAlertPictureActivity activity = Host.follow(mContent, MyAlertPictureActivity.class).get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Three items are two day cells, today at 0 and the day before at 1, followed by the
        // load-more footer at 2.
        Host.waitFor("the days", () -> grid.getAdapter().getItemCount() == 3
                && grid.findViewHolderForAdapterPosition(1) != null
                && isPicture(grid.findViewHolderForAdapterPosition(1).itemView), 10000);
        return activity;
    }

    @Test
    public void alertPicturesShowOneCellPerDayAndStopDownloading() {
        MyAlertPictureActivity activity = pictures();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The title is the alert_date string followed by today's date as yyyyMMdd, taken from the
        // test machine's clock.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(activity.getString(R.string.alert_date) + today,
                text(grid.findViewHolderForAdapterPosition(0).itemView, R.id.alert_pic_title));
        assertEquals(activity.getString(R.string.no_more),
                text(grid.findViewHolderForAdapterPosition(2).itemView, R.id.text_view_load_more));
        // one picture a day, downloaded once
        Host.settle(1500);
        // The count is sampled after 1.5 s and again after another 1.5 s. Equal samples show
        // downloading has stopped, and 2 means one picture for each of the two day cells.
        int settled = downloads();
        Host.settle(1500);
        assertEquals(settled, downloads());
        assertEquals(2, settled);
    }

    @Test
    public void dayFolderWithoutPicturesKeepsThePlaceholder() {
        // Yesterday's folder under the first camera is 24 h before now, formatted yyyyMMdd;
        // removing every file under that prefix leaves that day's listing with no pictures.
        String yesterday = "/apps/corsee/CS000000000001/"
                + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        synchronized (mCloud.files) {
            mCloud.files.keySet().removeIf(p -> p.startsWith(yesterday + "/"));
        }
        chooseOp(0, 3);
        final MyAlertPictureActivity activity = Host.follow(mContent, MyAlertPictureActivity.class).get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Wait only for today's cell; the settle below gives the empty day time to try and fail
        // before it is checked.
        Host.waitFor("the days", () -> grid.getAdapter().getItemCount() == 3
                && isPicture(grid.findViewHolderForAdapterPosition(0).itemView), 10000);
        Host.settle(1500);
        assertFalse(isPicture(grid.findViewHolderForAdapterPosition(1).itemView));
        // The empty folder must leave the placeholder in place without the app process being
        // killed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cameraWithoutPicturesShowsNoPicture() {
        // Row 1 is the second camera, whose alert-picture screen shows flayout_nopic.
        chooseOp(1, 3);
        final MyAlertPictureActivity activity = Host.follow(mContent, MyAlertPictureActivity.class).get();
        Host.waitFor("no pictures", () -> activity.findViewById(R.id.flayout_nopic).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void oneDayShowsItsPicturesAndATapShowsOneLarge() {
        MyAlertPictureActivity activity = pictures();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Tapping today's cell opens that day's pictures in DetaileAlertPicActivity.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        final DetaileAlertPicActivity day = Host.follow(activity, DetaileAlertPicActivity.class).get();
        final RecyclerView strip = (RecyclerView) day.findViewById(R.id.recycler_view);
        Host.waitFor("the day's pictures", () -> strip.getAdapter().getItemCount() == 3
                && strip.findViewHolderForAdapterPosition(0) != null
                && isPicture(strip.findViewHolderForAdapterPosition(0).itemView), 10000);
        // The large picture is checked right after the click with no wait, so it must be set
        // synchronously from the strip cell's picture.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_alert_pic).performClick();
        assertTrue(((ImageView) day.findViewById(R.id.alert_big_pic)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void dayWhoseListingFailsEndsItsWait() {
        MyAlertPictureActivity activity = pictures();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The failing host is registered only after the grid has loaded, so only the day listing
        // fails; the test passes once progress_bar is GONE.
        mCloud.addHost("pcs.baidu.com", Cloud.FAILING);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        final DetaileAlertPicActivity day = Host.follow(activity, DetaileAlertPicActivity.class).get();
        Host.waitFor("the failed listing", () -> day.findViewById(R.id.progress_bar).getVisibility() == View.GONE, 10000);
    }

    /**
     * Depth-first search that returns the first TimePicker in a view tree, or null. The loop
     * condition checks for a ViewGroup on each pass, so a leaf view runs no iterations.
     */
    private static TimePicker timePicker(View v) {
        if (v instanceof TimePicker) {
            return (TimePicker) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TimePicker p = timePicker(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Taps the from or to panel of a row, sets the time and confirms. */
    private static void setTime(View row, int panel, int hour, int minute) {
        row.findViewById(panel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is found by walking the decor view of the most recent alert dialog, which is
        // the one the panel click just opened.
        TimePicker picker = timePicker(dialog.getWindow().getDecorView());
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the confirmed time 100 ms to reach the row's text views.
        Host.settle(100);
    }

    private AlertPushScheduleActivity schedule() {
        chooseOp(0, 1);
        final AlertPushScheduleActivity activity = Host.follow(mContent, AlertPushScheduleActivity.class).get();
        final RecyclerView rules = (RecyclerView) activity.findViewById(R.id.recycler_view);
        Host.waitFor("the rules", () -> rules.getVisibility() == View.VISIBLE
                && rules.findViewHolderForAdapterPosition(2) != null, 10000);
        return activity;
    }

    @Test
    public void scheduleIsEditedSavedAndShownAgain() throws Exception {
        AlertPushScheduleActivity activity = schedule();
        RecyclerView rules = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(3, rules.getAdapter().getItemCount());
        View first = rules.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("08:00", text(first, R.id.text_view_from));

        // a later end keeps the loaded start
        setTime(first, R.id.panel_to, 13, 0);
        assertEquals("08:00", text(first, R.id.text_view_from));
        assertEquals("13:00", text(first, R.id.text_view_to));
        // The saved week asserted below, 1,2,3,4,5,6, is what the schedule holds after this single
        // toggle.
        first.findViewById(R.id.toggle_btn_sun).performClick();

        // discard the second rule, add a new one
        rules.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_discard).performClick();
        Host.settle(300);
        View adding = rules.findViewHolderForAdapterPosition(1).itemView;
        setTime(adding, R.id.panel_from, 6, 30);
        adding.findViewById(R.id.button_add).performClick();
        Host.settle(300);

        // Accept is sent straight to onOptionsItemSelected, and isFinishing is taken as the sign
        // that the save reply arrived.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept));
        Host.waitFor("the save", () -> activity.isFinishing(), 10000);
        JSONArray saved = mCloud.cams.get("CS000000000001").schedule;
        assertEquals(2, saved.length());
        assertEquals("08:00:00", saved.getJSONObject(0).getString("start"));
        // A 13:00 end is stored with 59 seconds, while starts are stored with 00.
        assertEquals("13:00:59", saved.getJSONObject(0).getString("end"));
        assertEquals("1,2,3,4,5,6", saved.getJSONObject(0).getString("week"));
        assertEquals("06:30:00", saved.getJSONObject(1).getString("start"));

        // Reopening reads the rules back from the Cloud, so the edited end must survive the round
        // trip.
        AlertPushScheduleActivity again = schedule();
        View reloaded = ((RecyclerView) again.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("13:00", text(reloaded, R.id.text_view_to));
    }

    @Test
    public void failedScheduleFetchOffersRetry() {
        // The second camera's schedule fetch fails here. Setting its status to 1, which the list
        // shows as online, before tapping retry lets the second fetch succeed.
        chooseOp(1, 1);
        final AlertPushScheduleActivity activity = Host.follow(mContent, AlertPushScheduleActivity.class).get();
        Host.waitFor("the failure", () -> activity.findViewById(R.id.button_retry).getVisibility() == View.VISIBLE, 10000);
        assertEquals(activity.getString(R.string.get_schedule_failed), ShadowToast.getTextOfLatestToast());
        mCloud.cams.get("CS000000000002").status = 1;
        activity.findViewById(R.id.button_retry).performClick();
        Host.waitFor("the rules", () -> activity.findViewById(R.id.recycler_view).getVisibility() == View.VISIBLE, 10000);
    }
}
