/*
 * Exercises the My cams list, the shared-camera grid, camera settings, public and private sharing,
 * and unregistering through ContentActivity, MyCamsFragment and CamManageActivity under
 * Robolectric, against a Cloud started fresh for each test. setUp only signs in, so each test can
 * change Cloud's cameras before opening screens itself. Failures are injected by registering
 * Cloud.FAILING or a custom handler for the cloud host name, and are cleared by registering null.
 * Results are checked in views, toasts, dialogs, activity results and the Cloud's camera records,
 * including their command lists.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.push.EventNotificationService;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Cloud;
import standin.Host;

/** My cameras, shared cameras, camera settings and sharing. */
@RunWith(RobolectricTestRunner.class)
public class CamsTest {

    /**
     * Set by openMyCams, or directly by a test that builds its own ContentActivity.
     */
    private Cloud mCloud;
    private ContentActivity mContent;
    private MyCamsFragment mMyCams;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        BaiduItf.reset();
        Host.signedIn(mCloud);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private void openMyCams(final int count) {
        mContent = Host.nextStart();
        mMyCams = (MyCamsFragment) mContent.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        mList = (RecyclerView) mContent.findViewById(R.id.recycler_view);
        // Waiting for the progress bar as well as the count keeps a test from acting while a load
        // is still running.
        Host.waitFor("My cams", () -> mList.getAdapter().getItemCount() == count
                && mContent.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 20000);
    }

    private View row(int position) {
        // Measuring and laying out at 480 by 4000 px binds every row that fits before the lookup;
        // without a layout pass, findViewHolderForAdapterPosition can return null.
        mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 4000);
        return mList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Overflow of a row, then the given position of my_cam_ops. */
    private void chooseOp(int row, int position) {
        // Positions used in these tests: 0 camera settings, 1 schedule, 2 unregister, 3 alert
        // pictures.
        row(row).findViewById(R.id.item_action_overflow).performClick();
        mMyCams.onItemClick(null, null, position, position);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** The settings of the first camera, opened from its overflow. */
    private ActivityController<CamManageActivity> settingsOfFirstCam() {
        chooseOp(0, 0);
        // CamManageActivity is started for result only after a round trip to the Cloud, so its
        // start is polled for up to 10 s before the controller is built.
        Host.waitFor("the settings", () -> Host.startedForResult(mContent, CamManageActivity.class), 10000);
        return Host.followForResult(mContent, CamManageActivity.class);
    }

    @Test
    public void myCamsListOnlineFirstWithStatusAndRefresh() {
        // Camera 2 is made online and camera 1 offline. Online cameras sort first, so row 0 is
        // Garage with ID CS000000000002.
        mCloud.cams.get("CS000000000002").status = 1;
        mCloud.cams.get("CS000000000001").status = 0;
        openMyCams(2);
        assertEquals("Garage", text(row(0), R.id.text_view_cam_primary));
        assertEquals("ID: CS000000000002", text(row(0), R.id.text_view_cam_secondary));
        assertEquals(mContent.getString(R.string.on_line), text(row(0), R.id.text_view_status));
        assertEquals(mContent.getString(R.string.off_line), text(row(1), R.id.text_view_status));

        // Only the Cloud is changed here; the pull-down refresh must fetch the list again for row
        // 0 to read Garden.
        mCloud.cams.get("CS000000000002").description = "Garden";
        Host.pullDown(mContent.findViewById(R.id.pull_holder_view));
        Host.waitFor("the pulled list", () -> "Garden".equals(text(row(0), R.id.text_view_cam_primary)), 10000);

        // After both cameras are removed, the refresh menu must empty the list and show
        // flayout_nocam.
        mCloud.cams.remove("CS000000000001");
        mCloud.cams.remove("CS000000000002");
        mMyCams.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        Host.waitFor("the empty list", () -> mList.getAdapter().getItemCount() == 0
                && mContent.findViewById(R.id.flayout_nocam).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void sharedCamsHideOfflineAndLoadMoreUntilNoMore() {
        mContent = Host.nextStart();
        mContent.findViewById(R.id.btn_public_cams).performClick();
        // The 500 ms settle lets the fragment transaction run before the new fragment's view is
        // looked up.
        Host.settle(500);
        final RecyclerView grid = (RecyclerView) mContent.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content).getView().findViewById(R.id.recycler_view);
        // 10 in the first page, one of them offline, and the footer
        Host.waitFor("the first page", () -> grid.getAdapter().getItemCount() == 10, 10000);
        // Each scroll to the end asks for the next page; the count stays at 13 once the footer
        // says no more.
        for (int i = 0; i < 3; i++) {
            Host.scrollToEnd(grid);
        }
        // 14 shared, 2 offline: 12 and the footer, which says there are no more
        assertEquals(13, grid.getAdapter().getItemCount());
        View footer = grid.findViewHolderForAdapterPosition(12).itemView;
        assertEquals(mContent.getString(R.string.no_more), text(footer, R.id.text_view_load_more));
    }

    @Test
    public void failedRefreshesLeaveTheListsToPullAndLoadOn() {
        openMyCams(2);
        // A refresh that fails must show connection_failed and keep the pull holder visible so the
        // user can pull again.
        mCloud.addHost("pcs.baidu.com", Cloud.FAILING);
        mMyCams.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        Host.waitFor("the failure", () -> mContent.getString(R.string.connection_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.VISIBLE, mContent.findViewById(R.id.pull_holder_view).getVisibility());

        mContent.findViewById(R.id.btn_public_cams).performClick();
        Host.settle(500);
        final View page = mContent.getSupportFragmentManager().findFragmentById(R.id.fl_content).getView();
        // The shared grid's first page also fails; its progress bar is hidden and its pull holder
        // stays visible.
        Host.waitFor("the failed first page", () -> page.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pull_holder_view).getVisibility());
        // Clearing the handler lets the pull-down load the first page of ten.
        mCloud.addHost("pcs.baidu.com", null);
        final RecyclerView grid = (RecyclerView) page.findViewById(R.id.recycler_view);
        Host.pullDown(page.findViewById(R.id.pull_holder_view));
        Host.waitFor("the first page", () -> grid.getAdapter().getItemCount() == 10, 10000);

        // a refresh that fails keeps the list and where it ends
        mCloud.addHost("pcs.baidu.com", Cloud.FAILING);
        mContent.getSupportFragmentManager().findFragmentById(R.id.fl_content)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        Host.waitFor("the failed refresh", () -> page.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE, 10000);
        mCloud.addHost("pcs.baidu.com", null);
        // Paging on after the failed refresh still ends at 13 items, the same count as an
        // uninterrupted run.
        for (int i = 0; i < 3; i++) {
            Host.scrollToEnd(grid);
        }
        assertEquals(13, grid.getAdapter().getItemCount());
    }

    @Test
    public void cameraSettingsAreCommittedAndTheListReloads() throws Exception {
        openMyCams(2);
        ActivityController<CamManageActivity> manage = settingsOfFirstCam();
        CamManageActivity activity = manage.get();
        // ID and version are read from the whole window, and the audio switch starts checked from
        // the camera's parameters.
        assertEquals("CS000000000001", text(activity.getWindow().getDecorView(), R.id.text_view_id));
        assertEquals("1.2.0", text(activity.getWindow().getDecorView(), R.id.text_view_version));
        CompoundButton audio = (CompoundButton) activity.findViewById(R.id.switcher_cam_audio);
        assertTrue(audio.isChecked());

        ((EditText) activity.findViewById(R.id.edit_text_description)).setText("Hall");
        audio.setChecked(false);
        // Accept commits the description and the audio parameter together; the Cloud then holds
        // Hall and audio 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept));
        Host.waitFor("the commit", () -> activity.isFinishing(), 10000);
        assertEquals("Hall", mCloud.cams.get("CS000000000001").description);
        assertEquals(0, mCloud.cams.get("CS000000000001").params.getInt("audio"));

        // Delivering the activity result back to ContentActivity makes My cams reload, so row 0
        // shows the new description.
        Host.returnResult(manage, mContent);
        Host.waitFor("the reloaded list", () -> mList.getAdapter().getItemCount() == 2
                && "Hall".equals(text(row(0), R.id.text_view_cam_primary)), 10000);

        // the firmware upgrade command
        CamManageActivity again = settingsOfFirstCam().get();
        // The upgrade button must add the upgrade command to the camera's command list in the
        // Cloud.
        again.findViewById(R.id.button_device_update).performClick();
        Host.waitFor("the upgrade", () -> mCloud.cams.get("CS000000000001").commands.contains("upgrade"), 10000);
    }

    @Test
    public void publicShareIsSentToWeChatAndQQAndCancelled() throws Exception {
        openMyCams(2);
        CamManageActivity activity = settingsOfFirstCam().get();
        CompoundButton share = (CompoundButton) activity.findViewById(R.id.switch_button_enable_pbulic_share);

        // Turning public share on sets share to 1 on the camera and opens a chooser of four
        // targets. The shared link is built from the camera's shareId and owner.
        share.setChecked(true);
        Host.waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
        Cloud.Cam shared = mCloud.cams.get("CS000000000001");
        assertEquals(1, shared.share);
        String url = "http://kankan.baidu.com/Play/live/" + shared.shareId + "/" + shared.owner;
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        // Item 1 sends a webpage message carrying the link to the timeline scene through the
        // messaging SDK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SendMessageToWX.Req req = WXAPIFactory.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // shareToSocial reopens the chooser; item 2 hands the link to the other SDK as targetUrl
        // and shows share_success.
        activity.shareToSocial(url);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.settle(300);
        assertEquals(url, Tencent.lastShare.getString("targetUrl"));
        assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());

        // Turning the switch off cancels the share, leaves share at 0 and sets the activity result
        // to RESULT_OK.
        share.setChecked(false);
        Host.waitFor("the cancelled share", () -> activity.getString(R.string.close_success)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, shared.share);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void publicShareThatFailsEndsTheWaitWithTheSwitchOff() throws Exception {
        openMyCams(2);
        CamManageActivity activity = settingsOfFirstCam().get();
        CompoundButton share = (CompoundButton) activity.findViewById(R.id.switch_button_enable_pbulic_share);
        mCloud.addHost("pcs.baidu.com", Cloud.FAILING);
        share.setChecked(true);
        // The dialog captured right after the toggle is the wait dialog for the share request.
        // After the failure it must be dismissed, the switch turned back off and the camera's
        // share left at 0.
        Dialog wait = ShadowDialog.getLatestDialog();
        Host.waitFor("the failure", () -> activity.getString(R.string.connection_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(wait.isShowing());
        assertFalse(share.isChecked());
        assertEquals(0, mCloud.cams.get("CS000000000001").share);
    }

    @Test
    public void shareDialogCreatesAPrivateShare() throws Exception {
        openMyCams(2);
        CamManageActivity activity = settingsOfFirstCam().get();
        activity.findViewById(R.id.share_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.dialog_list);
        // The 200 ms settle lets the list create its rows before row 2 is clicked.
        Host.settle(200);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        // Selecting a row marks it with an orange background.
        assertEquals(activity.getResources().getColor(R.color.orange),
                ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
        // The positive button creates the share, which is recorded as share 2, and then the
        // chooser opens.
        dialog.findViewById(android.R.id.button1).performClick();
        Host.waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000);
        assertEquals(2, mCloud.cams.get("CS000000000001").share);
    }

    @Test
    public void settingsReplyAfterMyCamsIsGoneIsDropped() throws Exception {
        // Starting from MainActivity gives the test a controller for ContentActivity, so it can
        // destroy that activity later.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor("the main screen", () -> main.isFinishing(), 20000);
        ActivityController<ContentActivity> content = Host.follow(main, ContentActivity.class);
        mContent = content.get();
        mMyCams = (MyCamsFragment) mContent.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        mList = (RecyclerView) mContent.findViewById(R.id.recycler_view);
        Host.waitFor("My cams", () -> mList.getAdapter().getItemCount() == 2, 20000);
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch gone = new CountDownLatch(1);
        // Every request except the control request fails. The control request signals asked, then
        // blocks for up to 20 s until gone is released. After that it restores normal serving for
        // the host and answers the request, so the reply arrives after ContentActivity is gone.
        mCloud.addHost("pcs.baidu.com", ex -> {
            if (!ex.getRequestURI().getRawQuery().contains("method=control")) {
                Cloud.FAILING.handle(ex);
                return;
            }
            asked.countDown();
            try {
                gone.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            mCloud.addHost("pcs.baidu.com", null);
            mCloud.handle(ex);
        });
        chooseOp(0, 0);
        Host.waitFor("the settings asked for", () -> asked.getCount() == 0, 10000);
        // ContentActivity is destroyed while the reply is held back. The reply is then released
        // and given 2 s, and no settings screen may be started.
        content.pause().stop().destroy();
        gone.countDown();
        Host.settle(2000);
        assertFalse(Host.startedForResult(mContent, CamManageActivity.class));
    }

    @Test
    public void unregisterLogsOutThenDropsAndClearsRecords() {
        // The camera record is kept before unregistering so its commands can still be read after
        // it leaves the map.
        Cloud.Cam cam = mCloud.cams.get("CS000000000001");
        openMyCams(2);
        chooseOp(0, 2);
        // Unregistering asks for confirmation twice. The camera must get logout as its first
        // command and be removed from the Cloud, and the list reloads to one row.
        click(ShadowDialog.getLatestDialog(), R.id.btn_positive);
        click(ShadowDialog.getLatestDialog(), R.id.btn_positive);
        Host.waitFor("the reloaded list", () -> mList.getAdapter().getItemCount() == 1
                && !mCloud.cams.containsKey("CS000000000001"), 10000);
        assertTrue(mCloud.cams.get("CS000000000002") != null);
        assertEquals("logout", cam.commands.get(0));
        // The notification service must be started to clear the records for the removed camera,
        // with its ID as the DEVICE_ID extra.
        Intent clear = Host.startedService(mContent, EventNotificationService.ACTION_CLEAR_DEVICE_RECORD);
        assertEquals("CS000000000001", clear.getStringExtra("com.nordatra.baiducam.push.DEVICE_ID"));
    }

    @Test
    public void failedLogoutOffersRetryOrSkip() {
        openMyCams(2);
        // the offline camera can't log out
        chooseOp(1, 2);
        click(ShadowDialog.getLatestDialog(), R.id.btn_positive);
        click(ShadowDialog.getLatestDialog(), R.id.btn_positive);
        // The failed logout shows a dialog whose text is this string, which offers the choice to
        // go on.
        final String query = mContent.getString(R.string.query_continue_when_unregister_dev_failed);
        Host.waitFor("the retry dialog", () -> {
            View content = ShadowDialog.getLatestDialog().findViewById(R.id.text_view_content);
            return content != null && query.equals(((TextView) content).getText().toString());
        }, 10000);
        // The neutral button carries on without logging out; the camera is still removed and the
        // list reloads to one row.
        click(ShadowDialog.getLatestDialog(), R.id.btn_neutral);
        Host.waitFor("the reloaded list", () -> mList.getAdapter().getItemCount() == 1, 10000);
        assertFalse(mCloud.cams.containsKey("CS000000000002"));
    }

    @Test
    public void scheduleAndPictureEntriesOpenTheirScreens() {
        openMyCams(2);
        chooseOp(0, 1);
        // Both entries start their activities at once, so the next started intent is checked with
        // no wait.
        assertEquals(AlertPushScheduleActivity.class.getName(),
                shadowOf(mContent).getNextStartedActivity().getComponent().getClassName());
        chooseOp(0, 3);
        assertEquals(MyAlertPictureActivity.class.getName(),
                shadowOf(mContent).getNextStartedActivity().getComponent().getClassName());
    }
}
