/*
 * Tests the update check and download run by VersionService against a local update server, along
 * with the About page and the web page. checkAtStart starts MainActivity, takes the check intent
 * it sent to the service and runs it; the update notification is then read by NOTIFICATION_ID.
 * download() follows that notification's intent to the begin-update command and returns where the
 * archive should land. archiveIs sets, through the package manager shadow, the package and
 * signature Android would read from that archive as well as the app's own signature, so tests can
 * make them match or differ. setUp signs in against a local cloud, and tearDown stops both
 * servers.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.version.VersionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Cloud;
import standin.Host;
import standin.UpdateServer;

/** Update check and download; the About page and the web page. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The id the service posts its update notification under; the tests read and clear-check it by
     * this number.
     */
    private static final int NOTIFICATION_ID = 268435456;
    private Cloud mCloud;
    private UpdateServer mUpdate;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        mUpdate = new UpdateServer();
        BaiduItf.reset();
        Host.signedIn(mCloud);
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        mUpdate.stop();
        mCloud.stop();
    }

    /** The app's start asks VersionService for a check; Android runs the service. */
    private void checkAtStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent check = Host.startedService(main, VersionService.ACTION_CHECK_UPDATE);
        Robolectric.buildService(VersionService.class, check).create().startCommand(0, 1);
        Host.settle(1500);
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newerVersionAtStartIsNotified() {
        checkAtStart();
        assertEquals(mApp.getString(R.string.update_available), shadowOf(shadowOf(notifications())
                .getNotification(NOTIFICATION_ID)).getContentTitle());
    }

    @Test
    public void sameVersionOrUnreachableServerNotifiesNothing() throws Exception {
        // With versionCode 1, as for the installed app, no notification appears. Once the server
        // is stopped, even the newer code 21 cannot be fetched, so again no notification appears.
        mUpdate.versionCode = 1;
        checkAtStart();
        assertNull(shadowOf(notifications()).getNotification(NOTIFICATION_ID));
        mUpdate.stop();
        mUpdate.versionCode = 21;
        checkAtStart();
        assertNull(shadowOf(notifications()).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void versionDocumentThatDoesNotParseEndsOnlyItsCheck() {
        ServiceController<VersionService> service = Robolectric.buildService(VersionService.class).create();
        // A versionCode that is not a number must end only this check with stopSelf and leave the
        // service usable. Once document is set back to null, the next command notifies.
        mUpdate.document = "<Info><AppVersion version=\"2.0.1\" versionCode=\"next\"/></Info>";
        service.withIntent(new Intent(VersionService.ACTION_CHECK_UPDATE)).startCommand(0, 1);
        Host.settle(1500);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        mUpdate.document = null;
        service.startCommand(0, 2);
        Host.settle(1500);
        assertNotNull(shadowOf(notifications()).getNotification(NOTIFICATION_ID));

        // An unclosed document must not block a later begin-update. With the archive signed alike
        // and the downloads folder present, command 4 still opens the installer.
        mUpdate.document = "<Info>";
        service.startCommand(0, 3);
        Host.settle(1500);
        archiveIs(mApp.getPackageName(), "a1b2c3");
        // Creates the downloads folder so that the archive path under it exists.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        service.withIntent(new Intent(VersionService.ACTION_BEGIN_UPDATE)).startCommand(0, 4);
        Host.settle(3000);
        assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());
    }

    /**
     * Opens About from the drawer button and waits until it is the fragment in the content frame.
     */
    private AboutFragment about(final ContentActivity content) {
        content.findViewById(R.id.btn_about).performClick();
        Host.waitFor("the About page", () -> content.getSupportFragmentManager()
                .findFragmentById(R.id.fl_content) instanceof AboutFragment, 5000);
        return (AboutFragment) content.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }

    @Test
    public void aboutPageShowsVersionBadgeAndChecksByHand() throws Exception {
        Host.provideService(VersionService.class);
        final ContentActivity content = Host.nextStart();
        View page = about(content).getView();
        assertEquals(content.getString(R.string.version_name, "1.0"),
                ((TextView) page.findViewById(R.id.text_view_version)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.text_view_home_web)).getText().toString()
                .contains("http://camera.vendor.example/"));
        final View badge = page.findViewById(R.id.image_view_new_version);
        // The badge must become visible once the service's check finds the newer version.
        Host.waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE, 10000);

        // A manual check with a newer version shows a dialog naming 2.0.1. With versionCode 1 it
        // toasts up-to-date and hides the badge, and with the server stopped it toasts a failed
        // check.
        page.findViewById(R.id.view_app_update).performClick();
        Host.waitFor("the new-version dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null, 10000);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(content.getString(R.string.message_new_version_available, "2.0.1"), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        mUpdate.versionCode = 1;
        page.findViewById(R.id.view_app_update).performClick();
        Host.waitFor("up to date", () -> content.getString(R.string.up_to_date)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        mUpdate.stop();
        page.findViewById(R.id.view_app_update).performClick();
        Host.waitFor("the failed check", () -> content.getString(R.string.check_update_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void comingBackToAboutWhileTheServiceLivesAddsItsCallbackOnce() {
        Host.provideService(VersionService.class);
        final ContentActivity content = Host.nextStart();
        // There is no assertion: the test passes if leaving About and coming back while the
        // service lives runs without an exception.
        about(content);
        content.findViewById(R.id.btn_my_cams).performClick();
        Host.settle(500);
        about(content);
        Host.settle(500);
    }

    /** The host's part: Android reads the archive's package and signature, and the app's own. */
    private void archiveIs(String packageName, String signature) {
        PackageManager pm = mApp.getPackageManager();
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] {new Signature(signature)};
        // The path the service is expected to write to, downloads/<version>.apk, which is the same
        // file download() returns.
        String path = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DOWNLOADS + File.separator + mUpdate.version + ".apk";
        shadowOf(pm).setPackageArchiveInfo(path, archive);
        // The app's own signature is always a1b2c3, so passing a1b2c3 makes the archive match and
        // any other value, such as ffff, makes it foreign.
        shadowOf(pm).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[] {new Signature("a1b2c3")};
    }

    private File download() {
        checkAtStart();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // The notification's tap intent must be a begin-update command, which is run on a new
        // service with start id 2.
        Intent begin = shadowOf(shadowOf(notifications()).getNotification(NOTIFICATION_ID).contentIntent)
                .getSavedIntent();
        assertEquals(VersionService.ACTION_BEGIN_UPDATE, begin.getAction());
        Robolectric.buildService(VersionService.class, begin).create().startCommand(0, 2);
        Host.settle(3000);
        return new File(Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DOWNLOADS, mUpdate.version + ".apk");
    }

    @Test
    public void downloadedUpdateSignedAlikeIsInstalled() {
        archiveIs(mApp.getPackageName(), "a1b2c3");
        File apk = download();
        assertTrue(apk.exists());
        // The saved file must equal the server's archive in length. Installing starts ACTION_VIEW
        // on its file URI and removes the update notification.
        assertEquals(mUpdate.archive.length, apk.length());
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getData().toString());
        assertNull(shadowOf(notifications()).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void foreignArchiveIsNotInstalled() {
        // A different signature means the file must not remain and no ACTION_VIEW may start. Every
        // started activity is drained to check this.
        archiveIs(mApp.getPackageName(), "ffff");
        File apk = download();
        assertFalse(apk.exists());
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    public void archiveTheServerDoesNotHaveIsNotInstalled() {
        archiveIs(mApp.getPackageName(), "a1b2c3");
        // With no archive on the server, no file is kept and no installer starts.
        mUpdate.archive = null;
        assertFalse(download().exists());
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    public void aboutCorseeCamAndWebPageFinishWithUp() {
        Host.provideService(VersionService.class);
        ContentActivity content = Host.nextStart();
        View page = about(content).getView();
        // The About-cam screen must finish on Up. The introduction opens the web page with its
        // title and product URL; the page hides the progress bar at 100, shows it again on
        // refresh, and finishes on Up.
        page.findViewById(R.id.view_about_corsee_cam).performClick();
        ActivityController<AboutCorseeCamActivity> aboutCam = Host.follow(content, AboutCorseeCamActivity.class);
        aboutCam.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(aboutCam.get().isFinishing());

        page.findViewById(R.id.view_introduction).performClick();
        WebPresentActivity web = Host.follow(content, WebPresentActivity.class).get();
        assertEquals(content.getString(R.string.about_corsee_cam), web.getTitle().toString());
        WebView webView = (WebView) web.findViewById(R.id.web_view);
        assertEquals("http://camera.vendor.example/product.html", shadowOf(webView).getLastLoadedUrl());
        ProgressBar bar = (ProgressBar) web.findViewById(R.id.progress_bar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(bar.isShown());
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertEquals(View.VISIBLE, bar.getVisibility());
        web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(web.isFinishing());
    }
}
