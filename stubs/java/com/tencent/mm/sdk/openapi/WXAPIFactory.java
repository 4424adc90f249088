// Stand-in for the WeChat SDK (the WeChat app can't be had here): the "installed" WeChat accepts
// every well-formed share request, as the app would, and keeps the last one it was sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    /** The last request that the stand-in WeChat accepted. */
    public static volatile SendMessageToWX.Req lastRequest;

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mRegistered;

            @Override
            public boolean registerApp(String id) {
                mRegistered = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                if (mRegistered == null || req == null || req.message == null) return false;
                lastRequest = req;
                return true;
            }
        };
    }
}
