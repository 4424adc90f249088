// Stand-in for the Baidu push SDK's receiver base (the push service can't be had here): it turns the
// SDK's broadcasts (see PushManager) into the callbacks that the app's receiver overrides.
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra("message_string"),
                    intent.getStringExtra("custom_content"));
        } else if (PushManager.ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra("notification_title"),
                    intent.getStringExtra("notification_content"),
                    intent.getStringExtra("custom_content"));
        } else if (PushManager.ACTION_RECEIVE.equals(action)) {
            int error = intent.getIntExtra("error_msg", 0);
            // Only bind and unbind results reach a callback in this stub; onListTags, onSetTags
            // and onDelTags are never called, whereas the push SDK reports tag operation results
            // through them.
            if ("method_bind".equals(intent.getStringExtra("method"))) {
                onBind(context, error, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                        intent.getStringExtra("channel_id"), intent.getStringExtra("request_id"));
            } else if ("method_unbind".equals(intent.getStringExtra("method"))) {
                onUnbind(context, error, intent.getStringExtra("request_id"));
            }
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);
}
