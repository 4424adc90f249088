/*
 * Robolectric tests that drive both add-camera guides from the My cams screen against a local
 * Cloud and LanCamera. setUp resets the BaiduItf and IDServerItf singletons, signs in and installs
 * the radio networks, then waits until My cams shows the account's 2 cameras. open, page, forward
 * and added walk a guide the way a user would. Each test then checks what reached the camera and
 * the cloud.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.IDServerItf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Cloud;
import standin.Host;
import standin.LanCamera;
import standin.Radio;

/** Add a camera: the Wi-Fi guide and the wired guide. */
@RunWith(RobolectricTestRunner.class)
public class AddCamTest {

    private Cloud mCloud;
    private LanCamera mLan;
    private ContentActivity mContent;
    private MyCamsFragment mMyCams;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        mLan = new LanCamera(mCloud);
        BaiduItf.reset();
        IDServerItf.reset();
        Host.signedIn(mCloud);
        // "corsee000001" ends with 000001, the last 6 characters of CS200000000001, the id the
        // Wi-Fi guide test types.
        Radio.install("HomeNet", "[WPA2-PSK-CCMP][ESS]", "corsee000001");
        mContent = Host.nextStart();
        mMyCams = (MyCamsFragment) mContent.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        mList = (RecyclerView) mContent.findViewById(R.id.recycler_view);
        // The account starts with 2 cameras; added() waits for this count to reach 3.
        Host.waitFor("My cams", () -> mList.getAdapter().getItemCount() == 2, 20000);
    }

    @After
    public void tearDown() {
        Radio.remove();
        mLan.stop();
        mCloud.stop();
    }

    private static View page(Activity guide) {
        // On the id page this child is the EditText itself, since that fragment returns it as its
        // view.
        return ((ViewGroup) guide.findViewById(R.id.content_panel)).getChildAt(0);
    }

    private static void forward(Activity guide) {
        View button = guide.findViewById(R.id.button_forward);
        // Asserted first, because clicking a disabled button would silently do nothing and the
        // test would stall later.
        assertTrue(button.isEnabled());
        button.performClick();
        // Gives the page change time to run before the next page is inspected.
        Host.settle(300);
    }

    private <T extends Activity> ActivityController<T> open(int menuItem, Class<T> type) {
        mMyCams.onOptionsItemSelected(new RoboMenuItem(menuItem));
        return Host.followForResult(mContent, type);
    }

    /** The guide ends with its toast, and My cams then lists the new camera. */
    private void added(ActivityController<? extends Activity> guide, final String description) {
        final Activity activity = guide.get();
        // Configuring through the access point and registering take several round trips, hence the
        // long wait.
        Host.waitFor("the guide's end", () -> activity.isFinishing(), 40000);
        assertEquals(activity.getString(R.string.add_cam_success), ShadowToast.getTextOfLatestToast());
        Host.returnResult(guide, mContent);
        Host.waitFor("the new camera", () -> mList.getAdapter().getItemCount() == 3, 10000);
        // Whichever of the two test ids this guide added: the Wi-Fi test uses ...01, the wired
        // tests ...02.
        assertEquals(description, mCloud.cams.get(mCloud.cams.containsKey("CS200000000001")
                ? "CS200000000001" : "CS200000000002").description);
    }

    private void typeIdAndDescription(Activity guide, String id) {
        ((EditText) page(guide)).setText(id);
        forward(guide);
        ((EditText) guide.findViewById(R.id.edit_text_description)).setText("Porch");
        forward(guide);
    }

    @Test
    public void wifiGuideConfiguresTheCameraThroughItsAccessPoint() {
        ActivityController<AddCamGuideActivity> guide = open(R.id.action_add, AddCamGuideActivity.class);
        ((EditText) page(guide.get())).setText("CS20");
        // "CS20" has 4 characters, below the minimum of 6, so forward must stay off.
        assertTrue(!guide.get().findViewById(R.id.button_forward).isEnabled());
        typeIdAndDescription(guide.get(), "CS200000000001");
        // The network page is filled in with the home network the radio reports.
        assertEquals("HomeNet", ((TextView) guide.get().findViewById(R.id.text_view_wifi_ssid)).getText().toString());
        ((EditText) guide.get().findViewById(R.id.edit_text_wifi_password)).setText("secret&123");
        forward(guide.get());
        added(guide, "Porch");
        assertEquals(2, mLan.setups.size());
        assertTrue(mLan.setups.toString().contains("<ssid type=\"xs:string\" >HomeNet</ssid>"));
        // The password's "&" must reach the camera escaped as "&amp;" inside the XML setup
        // document.
        assertTrue(mLan.setups.toString().contains("<password type=\"xs:string\" >secret&amp;123</password>"));
        // After configuring, the phone is expected back on the home network, in
        // WifiConfiguration's quoted form.
        assertEquals("\"HomeNet\"", Radio.sCurrentSsid());
        assertTrue(mCloud.requests.toString().contains("cmd=GETSTATE"));
    }

    @Test
    public void unknownIdGetsTheInvalidIdDialog() {
        ActivityController<AddCamGuideActivity> guide = open(R.id.action_add, AddCamGuideActivity.class);
        // An id the cloud does not know, so the end of the guide must show the invalid-id dialog,
        // not the toast.
        typeIdAndDescription(guide.get(), "CS299999999999");
        ((EditText) guide.get().findViewById(R.id.edit_text_wifi_password)).setText("secret123");
        forward(guide.get());
        final String invalid = guide.get().getString(R.string.invalid_id);
        Host.waitFor("the dialog", () -> {
            // Reads the title through android.R.id.title; a dialog without a title view does not
            // count.
            View title = ShadowDialog.getLatestDialog() == null ? null
                    : ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
            return title != null && invalid.equals(((TextView) title).getText().toString());
        }, 20000);
    }

    /** The wired guide picks the camera found on the LAN and describes it. */
    private ActivityController<WiredAddCamGuideActivity> wiredGuideAtItsNetworkPage() {
        // The LAN camera now answers discovery with this id.
        mLan.cams.put("CS200000000002", "n7");
        ActivityController<WiredAddCamGuideActivity> guide = open(R.id.action_wired_add, WiredAddCamGuideActivity.class);
        final ListView found = (ListView) guide.get().findViewById(R.id.list_view);
        // Waits for the row view too, not only the adapter, because performItemClick needs a child
        // to pass.
        Host.waitFor("the camera on the LAN", () -> found.getAdapter().getCount() == 1 && found.getChildCount() == 1, 10000);
        found.performItemClick(found.getChildAt(0), 0, 0);
        Host.settle(300);
        ((EditText) guide.get().findViewById(R.id.edit_text_description)).setText("Attic");
        forward(guide.get());
        return guide;
    }

    /** ... and starts registering. */
    private ActivityController<WiredAddCamGuideActivity> wiredGuideRegisters() {
        ActivityController<WiredAddCamGuideActivity> guide = wiredGuideAtItsNetworkPage();
        forward(guide.get());
        return guide;
    }

    /** Static addressing is chosen and left empty; the page is left and opened again. */
    private static void forwardStaysOffForAnUnfinishedStaticAddress(Activity guide) {
        View button = guide.findViewById(R.id.button_forward);
        ((CompoundButton) guide.findViewById(R.id.switch_button_dhcp)).setChecked(false);
        assertFalse(button.isEnabled());
        guide.findViewById(R.id.button_back).performClick();
        Host.settle(300);
        // Going back and forward again reopens the page, whose state must still keep forward off.
        forward(guide);
        assertFalse(button.isEnabled());
    }

    @Test
    public void networkPagesOpenedAgainKeepForwardOffForAnUnfinishedStaticAddress() {
        ActivityController<AddCamGuideActivity> wifi = open(R.id.action_add, AddCamGuideActivity.class);
        typeIdAndDescription(wifi.get(), "CS200000000001");
        forwardStaysOffForAnUnfinishedStaticAddress(wifi.get());
        // The Wi-Fi guide is finished off before the wired guide is opened from the same screen.
        wifi.pause().stop().destroy();
        forwardStaysOffForAnUnfinishedStaticAddress(wiredGuideAtItsNetworkPage().get());
    }

    @Test
    public void wiredGuideRegistersAndConfiguresACameraFoundOnTheLan() {
        ActivityController<WiredAddCamGuideActivity> guide = wiredGuideRegisters();
        added(guide, "Attic");
        assertEquals(2, mLan.setups.size());
        // The first setup document is the media settings; it carries the camera's id and the
        // signed-in user's name.
        assertTrue(mLan.setups.get(0).contains("<deviceID type=\"xs:string\" >CS200000000002</deviceID>"));
        assertTrue(mLan.setups.get(0).contains("<userName type=\"xs:string\" >alice</userName>"));
    }

    @Test
    public void wiredGuideLeftDuringConfigureSendsTheCameraNothingMore() throws Exception {
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch left = new CountDownLatch(1);
        mCloud.addHost("127.0.0.1", ex -> {
            arrived.countDown();
            try {
                left.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            mLan.handle(ex);
        });
        ActivityController<WiredAddCamGuideActivity> guide = wiredGuideRegisters();
        Host.waitFor("the media settings on their way", () -> arrived.getCount() == 0, 20000);
        // The guide is paused while the media request is held, before the network settings could
        // be sent.
        guide.pause();
        left.countDown();
        // Three seconds leave room for the network settings to arrive, if they were going to.
        Host.settle(3000);
        // Only the media settings reached the camera; the network document never followed the
        // pause.
        assertEquals(1, mLan.setups.size());
        assertTrue(mLan.setups.get(0).startsWith("/Baidu/BaiduMediaServer/setup.php"));
    }

    @Test
    public void afterLoginTheTokenIsCommittedToTheIdServer() {
        // Signing in during setUp alone must lead to exactly one token committed to the id server.
        Host.waitFor("the commit", () -> mCloud.idServer.committedTokens.size() == 1, 10000);
    }
}
