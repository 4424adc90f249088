// Stand-in for the Baidu push SDK's PushManager (the push service can't be had here): binding is
// recorded, and the SDK's RECEIVE broadcast reports the bind or unbind result to the app.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICK =
            "com.baidu.android.pushservice.action.notification.CLICK";

    private static String sBoundKey;

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        sBoundKey = apiKey;
        report(context, "method_bind", apiKey == null ? 10001 : 0);
    }

    public static synchronized void stopWork(Context context) {
        sBoundKey = null;
        report(context, "method_unbind", 0);
    }

    /** The key (access token or API key) the app is bound with, or null when unbound. */
    public static synchronized String boundKey() {
        return sBoundKey;
    }

    private static void report(Context context, String method, int error) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", method);
        intent.putExtra("error_msg", error);
        context.sendBroadcast(intent);
    }
}
