package com.nordatra.baiducam.itf;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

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
		Request req = new Request();
		req.setType(type);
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

	public static class Request extends HTTPShortRequest {
		private JSONObject mJSONObject;

		/**
		 * The parsed body; it is parsed once per run.
		 */
		public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
			if (mJSONObject == null) {
				mJSONObject = new JSONObject(new String(getData(), "UTF-8"));
			}
			return mJSONObject;
		}

		@Override
		protected void requestBegin() {
			mJSONObject = null;
			super.requestBegin();
		}

		/**
		 * A reply counts only when it is a 200 holding an access token.
		 */
		@Override
		protected boolean confirmNoError() {
			try {
				return super.confirmNoError() && getData() != null
						&& getJSONObject().has("access_token");
			} catch (JSONException e) {
				return false;
			} catch (UnsupportedEncodingException e) {
				return false;
			}
		}
	}
}
