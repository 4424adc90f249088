/*
 * Talks to a product-registration HTTP server whose calls all need a short-lived sign and a
 * session cookie. One process-wide instance fetches the sign with a GETSIGN call, keeps the
 * session cookie and the fetch time, and parks other requests in a list until a fresh sign
 * arrives, then sends or fails them all together. Each public Request wraps an HTTP request that
 * parses the JSON reply and takes its error_code. The generator methods build Requests whose URL
 * and cookie are filled in just before sending. It also commits the user's token to the server
 * through a main-thread handler.
 */
package com.nordatra.baiducam.itf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class IDServerItf{

    private static final boolean DEBUG=true;

    private static final String URL_BODY ="http://camera.example:80/productreg.php";

    static final String TAG = IDServerItf.class.getSimpleName();

    public static final String KEY_SIGN = "sign";
    public static final String KEY_CMD = "cmd";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_EXPIRE = "expire";
    public static final String KEY_DEVICE_ID = "deviceid";
    public static final String KEY_DEVICE_NAME = "devicename";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_DEVICE_STATE = "device_state";

    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MSG = "error_msg";

    public static final int TYPE_GET_SIGN = 1;
    public static final int TYPE_REGISTER_CAM = 2;
    public static final int TYPE_UNREGISTER_CAM = 3;
    public static final int TYPE_GET_STATE = 4;
    public static final int TYPE_UPDATE_TOKEN = 5;
    public static final int TYPE_VERIFY_ID = 6;
    public static final int STATE_OK = 1;
    public static final int STATE_NOT_OK = 0;

    /**
     * findErrorCode compares the HTTP respond code with this value, so a respond code of -1 is
     * reported as unreached rather than unknown.
     */
    public static final int ERROR_UNREACHED = -1;
    public static final int ERROR_NONE = 0;
    public static final int ERROR_DEVICE_EXIST = 1;
    public static final int ERROR_REGISTER_ERROR = 2;
    public static final int ERROR_UNKNOWN = 3;
    public static final int ERROR_AUTHENTICATION_FAILED = 4;
    public static final int ERROR_INVALID_CMD = 5;
    public static final int ERROR_BAIDU = 6;
    public static final int ERROR_INVALID_ID = 7;
    public static final int ERROR_PARAM_MISSING = 8;
    public static final int ERROR_PARAM_TYPE = 9;
    public static final int ERROR_SN_EXIST = 10;

    /**
     * Reported by a Request whose sign fetch failed, in place of any server error code; it is kept
     * apart from the server codes listed above.
     */
    public static final int ERROR_NO_SIGN = -2;

    /**
     * A sign older than this is fetched again before the next request: a sign got at time T serves
     * only requests started before T + 870000 ms.
     */
    private static final long SIGN_REFRESH_INTERVAL = 870000L;  //14.5 minutes.

    /**
     * Requests that started while no usable sign was held; they are sent or failed all at once
     * when the current sign fetch ends.
     */
    private List<Request> mRequestsBaseOnSign;

    /**
     * Public request that a caller starts. It hands the HTTP work and results to mImpl and listens
     * to it. For every type except TYPE_GET_SIGN it first makes sure the shared instance holds a
     * fresh sign.
     */
    public static class Request extends ShortRequest
            implements ShortRequest.Listener {

        private RequestImpl mImpl;
        /**
         * Set when the sign fetch this request waited on failed; it then overrides mImpl's
         * results, so isSuccess is false and getError gives ERROR_NO_SIGN.
         */
        private boolean mIsGetSignFailed;

        private Context mContext;

        //Prevent user new instance.
        Request(Context context, int type) {
            mContext = context;

            setType(type);

            // mImpl reports to this Request, whose listener callback passes the result on to the
            // caller's listener.
            mImpl = new RequestImpl(type);
            mImpl.setListener(this);

            mIsGetSignFailed = false;
        }

        @Nullable
        public Object getObject(String key) {
            return mImpl.getObject(key);
        }

        @Nullable
        public String getStringValue(String key) {
            return mImpl.getStringValue(key);
        }

        public JSONObject getJSONObject()
                throws JSONException, UnsupportedEncodingException {
            return mImpl.getJSONObject();
        }

        @Override
        public ShortRequest setTimeout(int ms) {
            mImpl.setTimeout(ms);
            return this;
        }

        @Override
        public byte[] getData() {
            return mImpl.getData();
        }

        @Override
        public int getDataLength() {
            return mImpl.getDataLength();
        }

        @Override
        public boolean isSuccess() {
            return !mIsGetSignFailed && mImpl.isSuccess();
        }

        @Override
        public int getError() {
            return mIsGetSignFailed ? ERROR_NO_SIGN : mImpl.getError();
        }

        @Override
        public String getErrorMsg() {
            return mIsGetSignFailed ? "" : mImpl.getErrorMsg();
        }

        /**
         * Hook that generated requests override to set the URL and cookie; it runs just before
         * each send, after a sign is known, so it sees the current sign and session.
         */
        protected void onPreRequest(HTTPShortRequest request) {}

        /**
         * Called by the shared instance when the sign fetch this request waited on ends; on
         * failure the request never reaches the network and reports ERROR_NO_SIGN to its listener.
         */
        void onGetSignResult(boolean success) {
            if (success) {
                onPreRequest(mImpl);
                mImpl.request();
            } else {
                mIsGetSignFailed = true;
                dispatchShortRequestResult();
            }
        }

        @Override
        protected void requestBegin() {
            boolean getSignResVerified = false;
            // Cleared at each start so a retry after a failed sign fetch does not keep reporting
            // ERROR_NO_SIGN.
            mIsGetSignFailed = false;

            if (getType() != TYPE_GET_SIGN) { //Not get sign request
                IDServerItf itf = instance(mContext);

                //Whether the current sign is usable.
                getSignResVerified = !itf.mRequestingSign
                        && (System.currentTimeMillis()
                            < itf.mGetSignTime + SIGN_REFRESH_INTERVAL);

                // Without a fresh sign the request is parked; requestSign does nothing if a fetch
                // is already running, so many parked requests share one fetch.
                if (!getSignResVerified) {
                    itf.mRequestsBaseOnSign.add(this);
                    itf.requestSign();
                }
            }

            // Sign requests go out at once, since they are what produces the sign; others go now
            // only if the sign was fresh, otherwise onGetSignResult sends them later.
            if (getType() == TYPE_GET_SIGN || getSignResVerified) {
                //Begin
                onPreRequest(mImpl);
                mImpl.request();
            }
        }

        @Override
        protected void requestCancel() {
            // Once mImpl is sending, cancelling it is enough; before that the request may still be
            // parked, so it is taken out of the waiting list and will not be sent when the sign
            // arrives.
            if (mImpl.isRequesting()) {
                mImpl.cancel();
            } else {
                IDServerItf itf = instance(mContext);
                itf.mRequestsBaseOnSign.remove(this);
            }
        }

        @Override
        public void onShortRequestResult(ShortRequest shortRequest) {
            dispatchShortRequestResult();
        }
    }

    /**
     * HTTP side of a Request: it caches the reply body parsed as JSON and derives the error code
     * and message from it.
     */
    private static class RequestImpl extends HTTPShortRequest {

        private JSONObject mJSONObject;

        RequestImpl(int type) {
            setType(type);
        }

        @Nullable
        public Object getObject(String key) {
            Object o = null;
            try {
                o = getJSONObject().get(key);
            } catch (JSONException |
                    UnsupportedEncodingException ignored) {}
            return o;
        }

        @Nullable
        public String getStringValue(String key) {
            String s = null;
            try {
                s = getJSONObject().getString(key);
            } catch (JSONException |
                    UnsupportedEncodingException ignored) {}
            return s;
        }

        @Nullable
        public JSONObject getJSONObject()
                throws JSONException, UnsupportedEncodingException {

            byte[] data = getData();
            // Returns null rather than throwing when no body has arrived, so getObject and
            // getStringValue also give null then.
            if (data == null) {
                return null;
            }

            // The parse is cached; requestBegin clears it so a resend parses the new reply instead
            // of the old one.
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

        @Override
        protected int findErrorCode() {
            // Only a 200 reply with a readable integer error_code gives the server's code; an
            // unreadable body, a 200 without the field, or any other respond code stays
            // ERROR_UNKNOWN, e.g. a 500 reply yields 3.
            int e = ERROR_UNKNOWN; //Default.

            int respondCode = getRespondCode();
            if (respondCode == 200) {
                try {
                    JSONObject jObj = getJSONObject();
                    if (jObj != null) {
                        e = jObj.getInt(KEY_ERROR_CODE);
                    }
                } catch (JSONException |
                        UnsupportedEncodingException ignored) {}
            } else if (respondCode == ERROR_UNREACHED) {
                e = ERROR_UNREACHED;
            }

            return e;
        }

        @Override
        protected String findErrorMsg() {
            try {
                JSONObject jObj = getJSONObject();
                if (jObj != null) {
                    return jObj.getString(KEY_ERROR_MSG);
                }
            } catch (JSONException |
                    UnsupportedEncodingException ignored) {}
            // An empty string, not null, when there is no body or no error_msg field.
            return "";
        }

        @Override
        protected boolean confirmNoError() {
            // A reply counts as successful only when the server itself reports error_code 0; a 200
            // with any other code is a failure.
            return getError() == ERROR_NONE;
        }
    }

    /**
     * Process-wide instance made by instance(); Request.requestBegin and CommitHandler also reach
     * the shared sign state through it.
     */
    private static IDServerItf sItf;
    private Context mContext;
    private String mSign;
    private String mSession;

    private Handler mHandler;
    /**
     * True while a GETSIGN request is in flight; it stops duplicate fetches and makes starting
     * requests wait even if the old sign is still within its time.
     */
    private boolean mRequestingSign;

    /**
     * Time in milliseconds of the last sign fetch that also yielded a session; it is zero until
     * then, so the first requests always wait for a fetch.
     */
    private long mGetSignTime;

    /**
     * Creating the instance also starts a sign fetch at once, so requests made soon after find it
     * running and simply queue.
     */
    public static IDServerItf instance(Context context) {
        if (sItf == null) {
            sItf = new IDServerItf(context);
            sItf.requestSign();
        }
        return sItf;
    }

    /**
     * Drops the instance without touching any running fetch or waiting requests; the next
     * instance() call builds a new one and fetches a new sign.
     */
    public static void reset() {
        sItf = null;
    }

    private IDServerItf(Context context) {
        // The application context is kept so the long-lived instance does not hold an activity.
        mContext = context.getApplicationContext();
        mHandler = new CommitHandler(mContext);

        mRequestsBaseOnSign = new ArrayList<>();
    }

    /**
     * Runs one GETSIGN request, retrying it with the same listener until it succeeds or its failed
     * count reaches 3. It then hands the outcome to every waiting Request.
     */
    private void requestSign() {
        if (!mRequestingSign) {
            mRequestingSign = true;

            genGetSignRequest()
                    .request(new ShortRequest.Listener() {
                        @Override
                        public void onShortRequestResult(ShortRequest shortRequest) {
                            if (shortRequest.isSuccess()) {
                                // Cleared before the waiting requests are told, so any of them
                                // that restart see no fetch running and judge the new sign by its
                                // time.
                                mRequestingSign = false;
                                //A reply without a sign or session fails the waiting requests.
                                boolean signed = setSign((Request) shortRequest);
                                //Earlier processes.
                                //Waiting requests leave the list before they are told,
                                //as a failed one may request again.
                                List<Request> waiting = new ArrayList<>(mRequestsBaseOnSign);
                                mRequestsBaseOnSign.clear();
                                for (Request r : waiting) {
                                    r.onGetSignResult(signed);
                                }

                                return;
                            } else if (shortRequest.getFailedCount() >= 3) {
                                mRequestingSign = false;
                                List<Request> waiting = new ArrayList<>(mRequestsBaseOnSign);
                                mRequestsBaseOnSign.clear();
                                for (Request r : waiting) {
                                    r.onGetSignResult(false);
                                }

                                return;
                            } else {
                                // A retry reuses this listener, so each attempt comes back here
                                // until one of the two branches above ends it.
                                shortRequest.request(this);
                            }
                        }
                    });
        }
    }

    /**
     * Takes the sign from the reply's JSON and the session from the first value of the first
     * Set-Cookie header, matched without regard to case. It returns true and stamps mGetSignTime
     * only when both are found, so a reply without the header leaves mGetSignTime as it was.
     */
    public boolean setSign(Request request) {
        boolean result = false;
        try {
            mSign = request.mImpl.getJSONObject().getString(KEY_SIGN);
            mSession = null;

            //Fetch session
            Map<String,List<String>> fields = request.mImpl.getHeaderFields();
            for (String k : fields.keySet()) {
                if ("set-cookie".equalsIgnoreCase(k)) {
                    mSession = fields.get(k).get(0);
                    break;
                }
            }

            if (mSession != null) {
                mGetSignTime = System.currentTimeMillis();
                result = true;
            }
        } catch (UnsupportedEncodingException | JSONException ignored) {
        }
        return result;
    }

    /**
     * Set while a token-commit message is pending, so repeated calls queue only one message until
     * the handler runs.
     */
    private boolean mIsTokenCommitting;
    private static final int MSG_COMMIT_TOKEN = 1;

    public void autoCommitToken() {
        if (!mIsTokenCommitting) {
            mIsTokenCommitting = true;
            // The message goes to the user object's pending messages; the commit happens only when
            // that message reaches CommitHandler, which is also the only place that clears the
            // flag.
            BaiduUser.instance(mContext).addPendingMessage(
                    mHandler.obtainMessage(MSG_COMMIT_TOKEN));
        }
    }

    /**
     * Handles commit messages on the main thread, looking up the shared instance at that time
     * rather than holding it.
     */
    static class CommitHandler extends Handler {
        Context mContext;

        CommitHandler(Context context) {
            super(Looper.getMainLooper());
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMMIT_TOKEN:
                    IDServerItf itf = instance(mContext);
                    // A later sign-in commits its token again.
                    itf.mIsTokenCommitting = false;
                    BaiduUser user = BaiduUser.instance(mContext);
                    // Without an available user nothing is sent and the message is simply
                    // consumed; a later autoCommitToken call can queue another.
                    if (user.isAvailable()) {
                        itf.genUpdateTokenRequest()
                                .request(new ShortRequest.Listener() {
                                    @Override
                                    public void onShortRequestResult(ShortRequest shortRequest) {
                                        if (!shortRequest.isSuccess()) {
                                            // Retries with the same listener until the failed
                                            // count reaches 3, then only logs the error; no caller
                                            // is told.
                                            boolean stop = shortRequest.getFailedCount() >= 3;
                                            if (!stop) {
                                                shortRequest.request(this);
                                            } else {
                                                Log.d(TAG, "Auto commit failed, "
                                                        + shortRequest.getErrorMsg());
                                            }
                                        } else {
                                            Log.d(TAG, "Auto commit token success ...");
                                        }
                                    }
                                });
                    }
                    break;
            }
        }
    }

    // genGetSignRequest(), get sign and session from response.
    public ShortRequest genGetSignRequest() {
        // The GETSIGN request carries no sign or cookie, since it is the request that obtains
        // them.
        Request request = new Request(mContext, TYPE_GET_SIGN) {
            @Override
            protected void onPreRequest(HTTPShortRequest request) {
                String urlString = new URLStringBuilder(URL_BODY)
                        .addParam(KEY_CMD, "GETSIGN")
                        .build();
                request.setURLString(urlString);
            }
        };

        return request;
    }

    public ShortRequest genVerifyIdRequest(final String id) {
        Request request = new Request(mContext, TYPE_VERIFY_ID) {
            @Override
            protected void onPreRequest(HTTPShortRequest request) {
                //Set cookie
                String session = mSession.substring(0, mSession.indexOf(';'));
                // The cookie sent is the Set-Cookie value up to its first ';', e.g. "sid=ab12;
                // path=/" becomes "sid=ab12".
                request.addProperties("Cookie", session);

                //Set url
                String urlString = new URLStringBuilder(URL_BODY)
                        .addParam(KEY_SIGN, computeSign())
                        .addParam(KEY_CMD, "VERIFICATIONID")
                        .addParam(KEY_DEVICE_ID, id)
                        .build();
                request.setURLString(urlString);
            }
        };
        return request;
    }

    // genRegisterCamRequest(), json as content.
    public ShortRequest genRegisterCamRequest(final String devID) {
        //Build json
        JSONObject jsonObject = new JSONObject();
        // The user name and tokens are read now, when the request is built, so a token that
        // changes before sending is not picked up; genUpdateTokenRequest instead reads the token
        // in onPreRequest.
        BaiduUser user = BaiduUser.instance(mContext);
        BaiduItf baiduItf = BaiduItf.instance(mContext);
        try {
            jsonObject.put(KEY_USERNAME, user.userName);
            jsonObject.put("access_token",
                    baiduItf.getToken().getValue(Token.ACCESS_TOKEN));
            jsonObject.put("refresh_token",
                    baiduItf.getToken().getValue(Token.REFRESH_TOKEN));
            jsonObject.put(KEY_DEVICE_ID, devID);
            jsonObject.put(KEY_DEVICE_NAME, "");
            jsonObject.put(KEY_EXPIRE, baiduItf.getToken().getValue(Token.EXPIRES_IN));
        } catch (JSONException e) {
            //Should not hanppen.
            throw new RuntimeException(e);
        }

        String s = null;
        try {
            // The whole JSON text is URL-encoded because it travels as the content query
            // parameter.
            s = URLEncoder.encode(jsonObject.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //Should not hanppen.
            throw new RuntimeException(e);
        }

        final String content = s;
        Request request = new Request(mContext, TYPE_REGISTER_CAM) {
            @Override
            protected void onPreRequest(HTTPShortRequest request) {
                //Set cookie
                String session = mSession.substring(0, mSession.indexOf(';'));
                request.addProperties("Cookie", session);

                //Set url
                String urlString = new URLStringBuilder(URL_BODY)
                        .addParam(KEY_SIGN, computeSign())
                        .addParam(KEY_CMD, "REG")
                        .addParam(KEY_CONTENT, content)
                        .build();
                request.setURLString(urlString);
            }
        };

        return request;
    }

    // genUnregisterCamRequest()
    public ShortRequest genUnregisterCamRequest(final String devID) {
        Request request = new Request(mContext, TYPE_UNREGISTER_CAM) {
            @Override
            protected void onPreRequest(HTTPShortRequest request) {
                //Set cookie
                String session = mSession.substring(0, mSession.indexOf(';'));
                request.addProperties("Cookie", session);

                //Set url
                String urlString = new URLStringBuilder(URL_BODY)
                        .addParam(KEY_SIGN, computeSign())
                        .addParam(KEY_CMD, "LOGOUT")
                        .addParam(KEY_DEVICE_ID, devID)
                        .build();
                request.setURLString(urlString);
            }
        };

        return request;
    }

    // genGetStateRequest()
    public ShortRequest genGetStateRequest(final String devID) {
        Request request = new Request(mContext, TYPE_GET_STATE) {
            @Override
            protected void onPreRequest(HTTPShortRequest request) {
                //Set cookie
                String session = mSession.substring(0, mSession.indexOf(';'));
                request.addProperties("Cookie", session);

                //Set url
                String urlString = new URLStringBuilder(URL_BODY)
                        .addParam(KEY_SIGN, computeSign())
                        .addParam(KEY_CMD, "GETSTATE")
                        .addParam(KEY_DEVICE_ID, devID)
                        .build();
                request.setURLString(urlString);
            }
        };

        return request;
    }

    public ShortRequest genUpdateTokenRequest() {
        Request request = new Request(mContext, TYPE_UPDATE_TOKEN) {
            @Override
            protected void onPreRequest(HTTPShortRequest request) {
                // The token is read when onPreRequest runs, not when the request is built, so the
                // values sent are the ones current at send time.
                BaiduItf itf = BaiduItf.instance(mContext);
                Token token = itf.getToken();

                //Set cookie
                String session = mSession.substring(0, mSession.indexOf(';'));
                request.addProperties("Cookie", session);

                //Set url
                try {
                    // Only scope is URL-encoded here; the other token fields are handed to the URL
                    // builder as they are.
                    String urlString = new URLStringBuilder(URL_BODY)
                            .addParam(KEY_SIGN, computeSign())
                            .addParam(KEY_CMD, "UPDATETOKEN")
                            .addParam("userid",
                                    BaiduUser.instance(mContext).uid) //User id.
                            .addParam("token", token.accessToken)
                            .addParam("refresh_token", token.refreshToken)
                            .addParam("expires_in", token.expiresIn)
                            .addParam("scope", URLEncoder.encode(token.scope, "UTF-8"))
                            .addParam("session_key", token.sessionKey)
                            .addParam("session_secret", token.sessionSecret)
                            .build();

                    request.setURLString(urlString);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        return request;
    }

    /**
     * Builds the MD5 of the current sign followed by a fixed suffix, written as 32 lowercase hex
     * digits. It is computed on each send, so it always follows whichever sign is current.
     */
    private String computeSign() {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Should not happen!
            e.printStackTrace();
            System.exit(1);
        }

        // getBytes uses the platform's default charset.
        digest.update((this.mSign + "acmecam") .getBytes());

        StringBuilder builder = new StringBuilder();
        // digest() bytes widen to int with their sign, so negative values are lifted into 0..255
        // and values below 16 get a leading zero, e.g. byte -3 becomes 253 and prints "fd", and
        // byte 10 prints "0a".
        for (int i : digest.digest()) {
            if (i < 0) {
                i += 256;
            }
            if (i < 16) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(i));
        }

        String sign = null;
        try {
            // Hex digits need no escaping, so encoding leaves the string unchanged.
            sign = URLEncoder.encode(builder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //Should not hanppen.
        }

        return sign;
    }
}
