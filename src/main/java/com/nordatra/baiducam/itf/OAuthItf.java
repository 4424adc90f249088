package com.nordatra.baiducam.itf;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The OAuth 2.0 token endpoint of the service whose authorize page MainActivity loads. Request
 * type 1 exchanges an authorization code for a token, type 2 refreshes the stored token.
 */
public class OAuthItf {

	private static final String URL_TOKEN = "https://openapi.baidu.com/oauth/2.0/token";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String REDIRECT_URI = "http://camera.example/login.php";

	private static OAuthItf sItf;

	public static synchronized OAuthItf instance() {
		if (sItf == null) {
			sItf = new OAuthItf();
		}
		return sItf;
	}

	public ShortRequest genTokenGetRequest(String authorizationCode) {
		return genRequest(1, new URLStringBuilder(URL_TOKEN)
				.addParam("grant_type", "authorization_code")
				.addParam("code", encode(authorizationCode))
				.addParam("client_id", CLIENT_ID)
				.addParam("client_secret", CLIENT_SECRET)
				.addParam("redirect_uri", encode(REDIRECT_URI)));
	}

	public ShortRequest genTokenRefreshRequest(Context context) {
		return genRequest(2, new URLStringBuilder(URL_TOKEN)
				.addParam("grant_type", "refresh_token")
				.addParam("refresh_token", encode(BaiduItf.instance(context).getToken().refreshToken))
				.addParam("client_id", CLIENT_ID)
				.addParam("client_secret", CLIENT_SECRET));
	}

	private static ShortRequest genRequest(int type, URLStringBuilder builder) {
		Request req = new Request(type);
		req.setURLString(builder.build());
		return req;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A token endpoint reply; its body is read as BaiduItf's replies are.
	 */
	public static class Request extends BaiduItf.Request {
		Request(int type) {
			super(type);
		}
	}
}
