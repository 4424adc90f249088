/*
 * Builds the objects and parameter bundles used to share a web page to WeChat and QQ. getWXAPI
 * registers the app and returns either a ready IWXAPI or one of two marker strings. sendWebUrlToWx
 * wraps a URL, title, description and thumbnail into a send request. getTencent creates the QQ
 * client, and the two share methods only fill Bundles; none of these methods sends anything
 * itself.
 */
package com.nordatra.baiducam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.nordatra.baiducam.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class SocialShareUtil {

	public static final String SOCIAL_THUMBNAIL = "socialthumbnail";
	public static final String WXAPP_ID = "YOUR_WX_APP_ID";
	// getWXAPI 在微信版本不支持 API 时返回此值
	public static final String WX_NOT_SUPPORT = "wx_not_support";
	// getWXAPI 在未安装微信时返回此值
	public static final String WX_NOT_INSTALL = "wx_not_install";

	public static final String QQAPP_ID = "YOUR_QQ_APP_ID";
	
	public SocialShareUtil() {
	}
	
	/**
	 * The return type is Object because the result is the IWXAPI, WX_NOT_INSTALL or
	 * WX_NOT_SUPPORT, so callers must check its type. Installation is checked before API support.
	 */
	public static Object getWXAPI(Context context) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(context, WXAPP_ID, false);
		wxApi.registerApp(WXAPP_ID);

		if (!wxApi.isWXAppInstalled()) {
			// 微信未安装
			return WX_NOT_INSTALL;
		}
		if (!wxApi.isWXAppSupportAPI())
			// 微信版本不支持
			return WX_NOT_SUPPORT;
		return wxApi;
	}
	
	public static SendMessageToWX.Req  sendWebUrlToWx(String shareUrl, String WXDescription, String WXTitle, Bitmap WXBitmap) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = WXTitle;
		msg.description = WXDescription;
		msg.mediaObject = webpage;

		msg.setThumbImage(WXBitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id, so two requests built in
		// the same millisecond share an id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		
		return req;
	}
	
	public static Tencent getTencent(Context context) {
		return Tencent.createInstance(QQAPP_ID, context);
	}
	
	public static Bundle shareWebUrlToQQChat(Context context, String privacyShareUrl, String QQtitle, String QQdesc, String QQimageUrl) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", QQtitle);
		params.putString("summary", QQdesc);
		params.putString("targetUrl", privacyShareUrl);
		params.putString("imageUrl", QQimageUrl);
		// The app name sent to QQ is the app_name string with QQAPP_ID appended directly after it.
		params.putString("appName", context.getString(R.string.app_name) + QQAPP_ID);
		params.putInt("cflag", 2);
		
		return params;
	}
	
	// qq 空间分享
	public static Bundle shareWebUrlToQZone(Context context, String privacyShareUrl, String QQtitle, String QQdesc, ArrayList<String> QQimageUrl) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", QQtitle);
		params.putString("summary", QQdesc);
		params.putString("targetUrl", privacyShareUrl);
		// Unlike the chat share, QZone takes a list of image URLs and gets no appName or cflag
		// entry.
		params.putStringArrayList("imageUrl", QQimageUrl);
		
		return params;
	}

}
