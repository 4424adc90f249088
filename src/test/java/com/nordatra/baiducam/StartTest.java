/*
 * Covers the app's start against a local cloud: the first-run guide and login, the token kept in
 * the user preferences, refreshing and rejecting that token, failures of the sign server, the
 * no-network dialog, the navigation drawer, signing out and the back key. Host helpers drive the
 * starts (firstStart, nextStart, logIn) and wait on or settle the main looper. The preferences
 * file is read directly to check which token fields the app keeps or drops. setUp resets BaiduItf
 * so that state from an earlier test does not carry over.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.itf.IDServerItf;
import com.nordatra.baiducam.push.EventNotificationService;
import com.nordatra.baiducam.version.VersionService;
import com.nordatra.baiducam.widget.DrawerHolderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Cloud;
import standin.Host;

/** The start: first-run guide, login, token keeping, the drawer and signing out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Cloud mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        BaiduItf.reset();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /**
     * The preferences file named user. AnOldApplication marks that the guide was seen, and
     * access_token with its companion fields holds the sign-in.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    @Test
    public void firstRunGuideThenLoginReachesMyCams() throws Exception {
        ContentActivity content = Host.logIn(Host.firstStart());
        // Getting through the guide and the login sets AnOldApplication, which later starts use to
        // skip the guide.
        assertTrue(prefs().getBoolean("AnOldApplication", false));
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
        // The list must come to hold the cloud's two cameras.
        Host.waitFor("My cams", () -> list.getAdapter().getItemCount() == 2, 20000);
        // The stored token must be valid at the cloud, be the key push was bound with, and be the
        // first token committed to the cloud.
        assertTrue(mCloud.isValidAccessToken(prefs().getString("access_token", null)));
        assertEquals(prefs().getString("access_token", null), PushManager.boundKey());
        assertEquals(mCloud.committedTokens.get(0), prefs().getString("access_token", null));

        // the next start: no guide and no login page
        BaiduItf.reset();
        // A fresh MainActivity must hide the pager, hand over to a following start and load no
        // login URL into its web view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.view_pager).getVisibility());
        assertTrue(Host.nextStartFrom(main) != null);
        assertNull(shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void tokenPastHalfItsLifeIsRefreshedAndStored() throws Exception {
        // signedIn gets a value one minute past half of EXPIRES_IN. The start must then replace
        // the stored token with a new valid one, and the cloud must stop accepting the old one.
        Host.signedIn(mCloud, Cloud.EXPIRES_IN / 2 + 60);
        String old = prefs().getString("access_token", null);
        Host.nextStart();
        String refreshed = prefs().getString("access_token", null);
        assertNotEquals(old, refreshed);
        assertTrue(mCloud.isValidAccessToken(refreshed));
        assertFalse(mCloud.isValidAccessToken(old));
    }

    @Test
    public void rejectedTokenIsForgottenAndTheLoginPageShows() throws Exception {
        // A complete token set with a current generated_time, so only the cloud's rejection of the
        // revoked token can send the start to the login page. The start must also delete
        // access_token.
        prefs().edit().putBoolean("AnOldApplication", true).putString("access_token", "revoked")
                .putString("refresh_token", "revoked").putString("expires_in", "2592000")
                .putString("scope", "basic").putString("session_key", "k").putString("session_secret", "s")
                .putLong("generated_time", System.currentTimeMillis() / 1000).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final WebView webView = (WebView) main.findViewById(R.id.web_view);
        Host.waitFor("the login page", () -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        assertNull(prefs().getString("access_token", null));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://openapi.baidu.com/oauth/2.0/authorize"));
    }

    @Test
    public void signedInStartWithTheIdServerDownListsMyCams() throws Exception {
        // Synchronized because the host handler runs on the server's threads while the test polls
        // the list from its own.
        final List<String> getSigns = Collections.synchronizedList(new ArrayList<String>());
        mCloud.addHost("camera.example", ex -> {
            getSigns.add(ex.getRequestURI().getQuery());
            // Every sign request is answered 503 with no body, since -1 means no response body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        // Reset so that the sign requests go to the host this test just added.
        IDServerItf.reset();
        Host.signedIn(mCloud);
        ContentActivity content = Host.nextStart();
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
        Host.waitFor("My cams", () -> list.getAdapter().getItemCount() == 2, 20000);
        // the token commit waits for a sign, fails three times, and asks again
        Host.waitFor("a second round of GETSIGN", () -> getSigns.size() > 3, 20000);
        // After the retries the content page must still be open: the failing sign server must not
        // end the session.
        Host.settle(2000);
        assertFalse(content.isFinishing());
    }

    @Test
    public void signWithoutASessionFailsTheWaitingTokenCommit() throws Exception {
        final List<String> getSigns = Collections.synchronizedList(new ArrayList<String>());
        mCloud.addHost("camera.example", ex -> {
            getSigns.add(ex.getRequestURI().getQuery());
            // Every sign request gets error_code 0 and the same sign, s1.
            byte[] body = "{\"error_code\":0,\"sign\":\"s1\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        IDServerItf.reset();
        Host.signedIn(mCloud);
        Host.nextStart();
        // the commit is told it failed, and asks for a sign again
        Host.waitFor("another GETSIGN", () -> getSigns.size() > 1, 20000);
    }

    @Test
    public void loginPageLeftWhileLoadingAsksNothingLater() {
        // Only the guide flag is set, with no token, so the start goes to the login page.
        prefs().edit().putBoolean("AnOldApplication", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final WebView webView = (WebView) main.get().findViewById(R.id.web_view);
        Host.waitFor("the login page", () -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        // Reporting the page as started puts it into a loading state, and then the activity is
        // torn down. Idling the main looper for 10 seconds afterwards must bring up no dialog from
        // that abandoned load.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noNetworkShowsTheNetworkUnavailableDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, which the start must answer with the
        // network-unavailable dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs().edit().putBoolean("AnOldApplication", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(1500);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_unavailable), title.getText());
    }

    @Test
    public void drawerShowsTheUserAndSwitchesPages() throws Exception {
        Host.signedIn(mCloud);
        Host.provideService(VersionService.class);
        final ContentActivity content = Host.nextStart();
        final DrawerHolderView drawer = (DrawerHolderView) content.findViewById(R.id.drawer_holder_view);
        // Home in the action bar opens the drawer. Drawer state 1 means open and 0 means closed,
        // as the waits here use them.
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.waitFor("the drawer to open", () -> drawer.getDrawerState() == 1, 5000);
        final ImageView portrait = (ImageView) content.findViewById(R.id.img_view_identity);
        // The portrait is waited for until it is a BitmapDrawable, and the signed-in account's
        // name must be shown beside it.
        Host.waitFor("the user", () -> portrait.getDrawable() instanceof BitmapDrawable, 10000);
        assertEquals("alice", ((TextView) content.findViewById(R.id.text_view_identity)).getText().toString());

        content.findViewById(R.id.btn_public_cams).performClick();
        Host.waitFor("the shared cams page", () -> content.getString(R.string.page_shared_cams)
                .equals(content.getSupportActionBar().getTitle()), 5000);
        // Choosing a page must also close the drawer.
        assertEquals(0, drawer.getDrawerState());
        // buttons and titles are parallel arrays. Each pass opens the drawer, pauses 300, clicks
        // the i-th button and waits for the i-th title, ending back on My cams.
        int[] buttons = {R.id.btn_my_clip, R.id.btn_about, R.id.btn_my_cams};
        int[] titles = {R.string.page_my_clip, R.string.page_about, R.string.page_my_cams};
        for (int i = 0; i < buttons.length; i++) {
            content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            Host.settle(300);
            content.findViewById(buttons[i]).performClick();
            final String title = content.getString(titles[i]);
            Host.waitFor(title, () -> title.equals(content.getSupportActionBar().getTitle()), 5000);
        }
    }

    @Test
    public void signOutForgetsTheTokenAndShowsTheLoginPageAgain() throws Exception {
        Host.signedIn(mCloud);
        ContentActivity content = Host.nextStart();
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.recycler_view);
        Host.waitFor("My cams", () -> list.getAdapter().getItemCount() == 2, 20000);
        assertNotNull(PushManager.boundKey());
        // Sign-out must at once drop the stored token and unbind push. It must also start the
        // clear-record service and open MainActivity, which loads the login page.
        content.findViewById(R.id.btn_sign_out).performClick();
        assertNull(prefs().getString("access_token", null));
        assertNull(PushManager.boundKey());
        Host.startedService(content, EventNotificationService.ACTION_CLEAR_DEVICE_RECORD);
        MainActivity main = Host.follow(content, MainActivity.class).get();
        final WebView webView = (WebView) main.findViewById(R.id.web_view);
        Host.waitFor("the login page", () -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
    }

    @Test
    public void backClosesTheDrawerThenAsksForASecond() throws Exception {
        Host.signedIn(mCloud);
        ContentActivity content = Host.nextStart();
        final DrawerHolderView drawer = (DrawerHolderView) content.findViewById(R.id.drawer_holder_view);
        content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.waitFor("the drawer to open", () -> drawer.getDrawerState() == 1, 5000);
        // The first back press closes the open drawer without a toast. Only the second, with the
        // drawer closed, shows the click-again toast, and it still does not finish the activity.
        content.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.waitFor("the drawer to close", () -> drawer.getDrawerState() == 0, 5000);
        assertNull(ShadowToast.getTextOfLatestToast());
        content.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(content.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(content.isFinishing());
    }
}
