/*
 * Tests the path from a push message to per-camera alert notifications and to playback. setUp
 * starts a local cloud, resets BaiduItf, signs in against that cloud and puts the device on Wi-Fi.
 * The helpers build an event JSON string, hand it to the push receiver, run the service the
 * receiver started, and read back the notification tagged with the camera id under id 1. The tests
 * cover counting by event type in EventRecord, the picture shown only on Wi-Fi, when the service
 * stops, the record cap, the tap and delete intents, clearing on sign-out, and dropping messages
 * that do not parse.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

import com.baidu.android.pushservice.PushManager;
import com.nordatra.baiducam.itf.BaiduItf;
import com.nordatra.baiducam.push.EventNotificationService;
import com.nordatra.baiducam.push.EventRecord;
import com.nordatra.baiducam.push.PushMessageParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.Cloud;
import standin.Host;

/** Push events: alert notifications and playing the event. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Used both as device ids inside events and as the tags of their notifications.
     */
    private static final String CAM1 = "CS000000000001";
    private static final String CAM2 = "CS000000000002";
    private Cloud mCloud;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mCloud = Cloud.start();
        // Reset before signing in again so that BaiduItf state from an earlier test does not carry
        // over.
        BaiduItf.reset();
        Host.signedIn(mCloud);
        mApp = RuntimeEnvironment.getApplication();
        wifi(true);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /**
     * Sets the active network to a connected one: Wi-Fi when on is true, mobile otherwise. The
     * shadow's arguments are the detailed state, type, subtype 0, availability and state.
     */
    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String event(String type, String deviceId, long utc) {
        // The thumbnail path uses today's date as yyyyMMdd and always names CAM1, whatever the
        // device id, for example CAM1/<day>/080000.jpg.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return "{\"msg_type\":\"" + type + "\",\"device_id\":\"" + deviceId + "\",\"description\":\"alert\","
                + "\"utc\":" + utc + ",\"thumbnail\":\"" + CAM1 + "/" + day + "/080000.jpg\"}";
    }

    /** The push server sends a message; Android runs the service the receiver started. */
    private void receive(String message) {
        // The receiver is expected to start EventNotificationService instead of notifying by
        // itself. The next lines check that started intent and then run the service by hand.
        Host.push(PushManager.ACTION_MESSAGE, "message_string", message);
        Intent notify = shadowOf(mApp).getNextStartedService();
        assertEquals(EventNotificationService.ACTION_NOTIFY_EVENT, notify.getAction());
        Host.runService(EventNotificationService.class, notify);
        // Gives the service's follow-up work, such as fetching the picture, time to finish before
        // the notification is read.
        Host.settle(1500);
    }

    private Notification notification(String deviceId) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by tag = device id and id 1, so each camera has a single notification that
        // later events update.
        return shadowOf(nm).getNotification(deviceId, 1);
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void alertEventsAreCountedAndNotifiedPerCamera() {
        // Event times lie 60 and then 30 seconds in the past, so each is newer than the last. The
        // first PIR event shows the first-event text, and the motion event that follows shows the
        // amended text with one PIR and one motion counted.
        receive(event("event_pir", CAM1, now() - 60));
        Notification first = notification(CAM1);
        assertEquals("Living room: alert", shadowOf(first).getContentTitle());
        assertEquals(mApp.getString(R.string.notification_content_text_first_pir), shadowOf(first).getContentText());
        assertNotNull(first.extras.get(Notification.EXTRA_PICTURE));

        receive(event("event_motion", CAM1, now() - 30));
        assertEquals(mApp.getString(R.string.notification_content_text_ammend_alarm_event, "1", "1"),
                shadowOf(notification(CAM1)).getContentText());
        EventRecord record = EventRecord.getInstance(mApp, CAM1);
        assertEquals(1, record.getPirMessageCount());
        assertEquals(1, record.getMotionMessageCount());

        // not on Wi-Fi: no picture
        wifi(false);
        // Requests are counted before the mobile-network event so that the loop below looks only
        // at the requests this event caused; none of them may be a download.
        int requests = mCloud.requests.size();
        receive(event("event_motion", CAM2, now()));
        assertEquals("Garage: alert", shadowOf(notification(CAM2)).getContentTitle());
        assertNull(notification(CAM2).extras.get(Notification.EXTRA_PICTURE));
        for (String r : mCloud.requests.subList(requests, mCloud.requests.size())) {
            assertFalse(r, r.contains("method=download"));
        }
    }

    @Test
    public void serviceStopsOnceNoNotificationWaits() throws Exception {
        // Off Wi-Fi there is no picture to fetch. The first command is expected to notify and call
        // stopSelf with id 1 before startCommand returns.
        wifi(false);
        Intent notify = new Intent(EventNotificationService.ACTION_NOTIFY_EVENT).putExtra(
                EventNotificationService.EXTRA_EVENT_MESSAGE, (Parcelable) PushMessageParser.parse(event("event_pir", CAM1, now())));
        ServiceController<EventNotificationService> service =
                Robolectric.buildService(EventNotificationService.class, notify).create().startCommand(0, 1);
        assertNotNull(notification(CAM1));
        assertEquals(1, shadowOf(service.get()).getStopSelfId());

        // the camera list is asked for; a removed notification meanwhile does not stop the service
        service.withIntent(notify.putExtra(EventNotificationService.EXTRA_SHOW_DESCRIPTION, true)).startCommand(0, 2);
        service.withIntent(new Intent(EventNotificationService.ACTION_NOTIFICATION_REMOVED)
                .putExtra(EventNotificationService.EXTRA_DEVICE_ID, CAM2)).startCommand(0, 3);
        assertEquals(1, shadowOf(service.get()).getStopSelfId());
        Host.settle(1500);
        assertEquals(3, shadowOf(service.get()).getStopSelfId());
    }

    @Test
    public void recordKeepsTheNewestHundredOfAType() throws Exception {
        // Runs MAX_RECORD_COUNT + 1 times with start times 1000, 1001 and so on. The oldest event,
        // 1000, must be dropped, which leaves the count at the cap and 1001 at index 0.
        for (int i = 0; i <= EventRecord.MAX_RECORD_COUNT; i++) {
            EventRecord.getInstance(mApp, CAM1).addMessage(
                    (PushMessageParser.EventMessage) PushMessageParser.parse(event("event_pir", CAM1, 1000 + i)));
        }
        EventRecord record = EventRecord.getInstance(mApp, CAM1);
        assertEquals(EventRecord.MAX_RECORD_COUNT, record.getPirMessageCount());
        assertEquals(1001, record.getPirMessageAt(0).startTime);
    }

    @Test
    public void tappingTheNotificationClearsTheRecordsAndPlaysTheEvent() {
        // t is 30 seconds after the start of the camera's second recording, so the tap has a
        // recording to play from that time.
        long t = mCloud.cams.get(CAM1).recordings.get(1)[0] + 30;
        receive(event("event_pir", CAM1, t));
        // The pending intent behind the tap is run through the service. It must clear the PIR
        // count and start playback by time at exactly t.
        Intent view = shadowOf(notification(CAM1).contentIntent).getSavedIntent();
        Host.runService(EventNotificationService.class, view);
        assertEquals(0, EventRecord.getInstance(mApp, CAM1).getPirMessageCount());
        Intent play = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayActivity.ACTION_PLAY_BY_TIME, play.getAction());
        assertEquals(t, play.getLongExtra("com.nordatra.baiducam.START_TIME", -1));
    }

    @Test
    public void tappingThePushServicesNotificationPlaysFromItsTime() {
        long st = mCloud.cams.get(CAM1).recordings.get(1)[0] + 30;
        // A notification shown by the push library carries its target in custom_content, with st
        // and et as strings. The click must start playback for that device at st, parsed as a
        // long.
        Host.push(PushManager.ACTION_NOTIFICATION_CLICK, "notification_title", "Alert",
                "notification_content", "Living room", "custom_content",
                "{\"deviceid\":\"" + CAM1 + "\",\"st\":\"" + st + "\",\"et\":\"" + (st + 60) + "\"}");
        Intent play = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayActivity.ACTION_PLAY_BY_TIME, play.getAction());
        assertEquals(CAM1, play.getStringExtra("com.nordatra.baiducam.CAM_DEV_ID"));
        assertEquals(st, play.getLongExtra("com.nordatra.baiducam.START_TIME", -1));
    }

    @Test
    public void removedNotificationOrSignOutClearsRecords() {
        receive(event("event_pir", CAM1, now()));
        receive(event("event_pir", CAM2, now()));
        // The delete intent of CAM1's notification clears only CAM1's record. CAM2 keeps its one
        // event until the clear action, which also removes CAM2's notification.
        Host.runService(EventNotificationService.class, shadowOf(notification(CAM1).deleteIntent).getSavedIntent());
        assertEquals(0, EventRecord.getInstance(mApp, CAM1).getPirMessageCount());
        assertEquals(1, EventRecord.getInstance(mApp, CAM2).getPirMessageCount());

        Host.runService(EventNotificationService.class,
                new Intent(EventNotificationService.ACTION_CLEAR_DEVICE_RECORD));
        assertEquals(0, EventRecord.getInstance(mApp, CAM2).getPirMessageCount());
        assertNull(notification(CAM2));
    }

    @Test
    public void messageThatDoesNotParseIsDropped() {
        // One message has an unknown type and the other is not JSON; neither may start the
        // service.
        Host.push(PushManager.ACTION_MESSAGE, "message_string", "{\"msg_type\":\"event_fire\",\"device_id\":\"x\"}");
        Host.push(PushManager.ACTION_MESSAGE, "message_string", "not json");
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
