// Stand-in for the WeChat SDK (the WeChat app can't be had here).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
