/*
 * Receives push-service callbacks; only onMessage and onNotificationClicked act, and the others
 * log or do nothing. onMessage parses the payload into an EventMessage and hands it to
 * EventNotificationService with descriptions shown. onNotificationClicked reads the notification's
 * custom content and opens PlayActivity for the named device at the given start time.
 */
package com.nordatra.baiducam.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.nordatra.baiducam.PlayActivity;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {

    private static final String TAG = PushMessageReceiver.class.getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
                       String channelId, String requestId) {
        Log.d(TAG, "Push Server, onBind " + errorCode);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {

    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags,
                          List<String> failTags, String requestId) {

    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags,
                          List<String> failTags, String requestId) {

    }

    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        Log.d(TAG, "onMessage, " + message);
        PushMessageParser.EventMessage msg;
        try {
            // PushMessageParser.parse builds only EventMessage instances, so this cast holds for
            // every message it returns.
            msg = (PushMessageParser.EventMessage) PushMessageParser.parse(message);
        } catch (ParseException e) {
            // A payload that is not a recognised event message is dropped without starting the
            // service.
            return;
        }
        Intent intent = new Intent(EventNotificationService.ACTION_NOTIFY_EVENT);
        intent.setComponent(new ComponentName(context, EventNotificationService.class));
        // EventMessage is Parcelable, so the whole parsed message travels inside the intent.
        intent.putExtra(EventNotificationService.EXTRA_EVENT_MESSAGE, msg);
        intent.putExtra(EventNotificationService.EXTRA_SHOW_DESCRIPTION, true);
        context.startService(intent);
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        // Custom content must be a JSON object with string fields "deviceid", "st" and "et";
        // PlayActivity plays the camera from st, a long, as for a notification of our own. If the
        // root is not an object or a key is missing, the click does nothing.
        Log.d(TAG, "NotificationClicked, title : " + title
                + ", msg : " + description + ", custom : " + customContentString);
        try {
            JSONTokener jsonTokener = new JSONTokener(customContentString);
            Object root = jsonTokener.nextValue();
            if (root instanceof JSONObject) {
                JSONObject object = (JSONObject) root;
                String deviceid = object.getString("deviceid");
                String st = object.getString("st");
                String et = object.getString("et");

                Intent intent = new Intent(PlayActivity.ACTION_PLAY_BY_TIME);
                intent.setComponent(new ComponentName(context, PlayActivity.class));
                // A receiver's context is not an Activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PlayActivity.EXTRA_CAM_DEV_ID, deviceid);
                // The start time arrives as a string and is converted here, e.g. "1400000000"
                // becomes 1400000000L.
                intent.putExtra(PlayActivity.EXTRA_START_TIME, Long.valueOf(st));
                context.startActivity(intent);
            }
        } catch (JSONException e) {
        }
    }
}
