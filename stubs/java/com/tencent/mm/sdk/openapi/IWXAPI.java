// Stand-in for the WeChat SDK (the WeChat app can't be had here).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(SendMessageToWX.Req req);
}
