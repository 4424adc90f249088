// Stand-in for the QQ Connect SDK (the QQ app can't be had here): the "installed" QQ accepts a share
// that has a target URL and reports the result back on the main thread, as the app would; it keeps
// the last share it was sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Tencent {

    /** The last share that the stand-in QQ accepted. */
    public static volatile Bundle lastShare;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void share(final Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (params == null || params.getString("targetUrl") == null) {
                    listener.onError(new UiError(-6, "targetUrl missing", mAppId));
                    return;
                }
                lastShare = params;
                listener.onComplete(new JSONObject());
            }
        });
    }
}
