/*
 * Builds requests for Baidu PCS device and file endpoints and the passport and portrait endpoints,
 * then parses the JSON replies into camera, playback, thumbnail and control data. One shared
 * BaiduItf holds the user's Token, and most request URLs carry its access token. The instance
 * factories create that shared object and reset clears it. Each generator returns a Request tagged
 * with a type constant; once the caller has run it, the static parsers and the ControlInfo
 * subclasses read the cached JSON body from that same Request. Request turns the HTTP status and
 * the body's error_code into the ERROR_* values, and a few generators replace that mapping with
 * one that uses the status only.
 */
package com.nordatra.baiducam.itf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BaiduItf {
    private static final boolean DEBUG = true;

    /**
     * Share types sent as the share parameter of createshare; getCamList reads the same numbers
     * back into CamDevice.share.
     */
    public static final int SHARE_TYPE_NO = 0;
    public static final int SHARE_TYPE_PUBLIC = 1;
    public static final int SHARE_TYPE_PRIVACY = 2;

    /**
     * A control reply whose result equals this string counts as failed in the cam-control
     * request's success check.
     */
    public static final String VALUE_FAIL = "FAIL";

    /**
     * Wire keys shared by the builders and parsers. KEY_STREAM_ID ("stream_id") is used by the
     * info request and by list parsing, while KEY_STREAMID ("streamid") is used by the
     * locate-upload requests, so the two cannot be swapped.
     */
    public static final String KEY_METHOD = "method";
    public static final String KEY_DEVICE_ID = "deviceid";
    public static final String KEY_STREAM_ID = "stream_id";
    public static final String KEY_EXPIRE_TIME = "expire_time";
    public static final String KEY_CVR_DAY = "cvr_day";
    public static final String KEY_DESC = "desc";
    public static final String KEY_SHARE = "share";
    public static final String KEY_STATUS = "status";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_CVR_END_TIME = "cvr_end_time";
    public static final String KEY_CONN_TOKEN = "conn_token";
    public static final String KEY_SERVER = "server";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_UID = "uid";
    public static final String KEY_UNAME = "uname";
    public static final String KEY_PORTRAIT = "portrait";
    public static final String KEY_SERVER_LIST = "server_list";
    public static final String KEY_TIME = "time";
    public static final String KEY_SHARE_ID = "shareid";
    public static final String KEY_UK = "uk";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_STREAMID = "streamid";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MSG = "error_msg";
    public static final String KEY_LIST = "list";
    public static final String KEY_COUNT = "count";
    /**
     * "st" and "et" carry a range's start and end in the playlist, vod, clip and thumbnail
     * requests. The builders pass the longs through unchanged, so the caller chooses the unit.
     */
    public static final String KEY_START_TIME = "st";
    public static final String KEY_END_TIME = "et";
    public static final String KEY_PATH = "path";
    public static final String KEY_LATEST = "latest";
    public static final String KEY_URL = "url";
    public static final String KEY_DATA = "data";

    /**
     * Both list keys are "device_list". getCamList treats a reply that has this key but no "list"
     * key as a list of shared cameras.
     */
    public static final String KEY_SHARE_LIST = "device_list";
    public static final String KEY_SHARED_LIST = "device_list";
    /**
     * Query key for the target file name in clip requests.
     */
    public static final String KET_CLIP_NAME = "name";
    public static final String KEY_RESULTS = "results";
    public static final String KEY_T = "t";

    public static final int STATUS_OFF_LINE = 0;

    /**
     * The device endpoint takes the operation in its method query parameter. The two portrait URLs
     * are String.format patterns whose %1$s receives a portrait value.
     */
    private static final String URL_PCS_DEVICE = "https://pcs.baidu.com/rest/2.0/pcs/device";
    private static final String URL_PCS_FILE = "https://pcs.baidu.com/rest/2.0/pcs/file";
    private static final String URL_GET_LOGGED_IN_USER = "https://openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser";
    private static final String URL_TINY_PORTRAIT = "http://tb.himg.baidu.com/sys/portraitn/item/%1$s";
    private static final String URL_PORTRAIT = "http://tb.himg.baidu.com/sys/portrait/item/%1$s";

    /**
     * Type ids passed to each Request through setType. The hundreds digit groups them: 1xx device
     * management, 2xx validation and connection token, 3xx sharing and subscription, 4xx token
     * commit, 5xx media, 6xx control and 7xx file download. The Open_ ids belong to the passport
     * and portrait URLs.
     */
    public static final int Open_GET_LOGGED_IN_USER = 1;
    public static final int Open_TINY_PORTRAIT = 2;
    public static final int Open_PORTRAIT = 3;

    public static final int PcsDev_REGISTER_CAM = 101;
    public static final int PcsDev_UNREGISTER_CAM = 102;
    public static final int PcsDev_MODIFY_DESCRIPTION = 103;
    public static final int PcsDev_GET_MY_CAMS = 104;
    public static final int PcsDev_THUMBNAIL_BY_CAMDEV = 105;
    public static final int PcsDev_GET_CAM_INFO = 106;

    public static final int PcsDev_VALIDATE = 201;
    public static final int PcsDev_GET_CONN_TOKEN = 202;

    public static final int PcsDev_CREATE_SHARE = 301;
    public static final int PcsDev_CANCEL_SHARE = 302;
    /**
     * Both share-list types are 303, and pcsDevGenGetShareCamsRequest delegates to the shared-cams
     * builder, so the two names yield identical requests.
     */
    public static final int PcsDev_GET_SHARE_CAMS = 303;
    public static final int PcsDev_GET_SHARED_CAMS = 303;
    public static final int PcsDev_SUBSCRIBE_CAM = 304;
    public static final int PcsDev_UNSUBSCRIBE_CAM = 305;
    public static final int PcsDev_GET_SUBSCRIBED_CAMS = 306;

    public static final int PcsDev_ADD_TOKEN = 401;

    public static final int PcsDev_LOCATE_UPLOAD = 501;
    public static final int PcsDev_LOCATE_UPLOAD_EX = 502;
    public static final int PcsDev_LIVE_PLAY = 503;
    public static final int PcsDev_GET_PLAY_LIST = 504;
    public static final int PcsDev_PLAY_BACK = 505;
    public static final int PcsDev_CLIP_MEDIA = 506;
    public static final int PcsDev_MEDIA_SEEK = 507;
    public static final int PcsDev_LIST_THUMBNAIL_BY_TIME = 508;
    public static final int PcsDev_THUMBNAIL_BY_LIST_ITEM = 509;
    public static final int PcsDev_GET_DEV_INFO = 510;

    public static final int PcsDev_CAM_CONTROL = 601;

    public static final int PcsFile_DOWNLOAD = 701;

    /**
     * CODE_ERROR_* are HTTP-status numbers, and many share a value such as 403, 404 or 503, so
     * comparing against them only gives the status class. The ERROR_* values below are the
     * distinct numbers that findErrorCode reads from a reply's error_code.
     */
    public static final int CODE_ERROR_NETWORK = 503;
    public static final int CODE_ERROR_NO_DEV = 404;
    public static final int CODE_ERROR_PERMISSION = 403;
    public static final int CODE_ERROR_DEV_EXIST = 403;
    public static final int CODE_ERROR_PARAMS = 400;
    public static final int CODE_ERROR_DEV_PERMISSION = 403;
    public static final int CODE_ERROR_NO_PLAY_LIST = 404;
    public static final int CODE_ERROR_DEV_NOT_EXIST = 404;

    public static final int CODE_ERROR_ADD_DEV_FAILED = 503;
    public static final int CODE_ERROR_UPDATE_DESC_FAILED = 503;
    public static final int CODE_ERROR_DROP_DEV_FAILED = 503;
    public static final int CODE_ERROR_CREATE_SHARE_FAILED = 503;
    public static final int CODE_ERROR_CANCEL_SHARE_FAILED = 503;
    public static final int CODE_ERROR_GET_BMS_SERVER_FAILED = 503;
    public static final int CODE_ERROR_GET_LIVE_PLAY_URL_FAILED = 503;
    public static final int CODE_ERROR_SUBSCRIBE_FAILED = 503;
    public static final int CODE_ERROR_UNSUBSCRIBE_FAILED = 503;
    public static final int CODE_ERROR_CLIP_MEDIA_FAILED = 503;

    /**
     * findErrorCode returns ERROR_NONE for HTTP 200, and confirmNoError tests for exactly this
     * value.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PERMISSION = 4;
    // no response was received
    public static final int ERROR_UNREACHED = -1;
    // used when failing to get the error code
    public static final int ERROR_UNKNOWN = -2;
    public static final int ERROR_ADD_USER_TOKEN_FAILED = 31415;
    public static final int ERROR_UPDATE_USER_TOKEN_FAILED = 31416;
    public static final int ERROR_DEV_EXIST = 31350;
    // 摄像头不存在
    public static final int ERROR_DEV_NOT_EXIST = 31353;
    // 没有权限
    public static final int ERROR_DEV_PERMISSION = 31354;
    // 无回放记录
    public static final int ERROR_NO_PLAY_LIST = 31355;
    public static final int ERROR_ADD_DEV_FAILED = 31352;
    // 无缩略图
    public static final int ERROR_NO_THUMBNAIL = 31356;
    // session不存在
    public static final int ERROR_SESSION_NOT_EXIST = 31428;
    /**
     * Shares 31355 with ERROR_NO_PLAY_LIST, so one code covers both meanings.
     */
    public static final int ERROR_UPDATE_DESC_FAILED = 31355;
    public static final int ERROR_DROP_DEV_FAILED = 31367;
    // 分享摄像头操作失败
    public static final int ERROR_CREATE_SHARE_FAILED = 31359;
    // 取消分享失败
    public static final int ERROR_CANCEL_SHARE_FAILED = 31360;
    // 获取 bms 服务失败
    public static final int ERROR_GET_BMS_SERVER_FAILED = 31362;
    // 获取直播url失败
    public static final int ERROR_GET_LIVE_PLAY_URL_FAILED = 31363;
    // 私有设备，没有分享权限
    public static final int ERROR_PUBLIC_PERMISSION = 31361;
    public static final int ERROR_SHARE_NOT_EXIST = 31365;
    // 订阅失败
    public static final int ERROR_SUBSCRIBE_FAILED = 31369;
    // 取消订阅失败
    public static final int ERROR_UNSUBSCRIBE_FAILED = 31370;
    // 视频剪辑失败
    public static final int ERROR_CLIP_MEDIA_FAILED = 31372;
    // 其它网络错误
    public static final int ERROR_NETWORK = 31021;
    // 参数错误
    public static final int ERROR_PARAMS = 31023;
    /**
     * Alias, so a check against ERROR_NO_TS matches the bms-server failure code 31362.
     */
    public static final int ERROR_NO_TS = ERROR_GET_BMS_SERVER_FAILED;

    /**
     * Message that findErrorMsg returns when the error code is ERROR_UNKNOWN.
     */
    public static final String ERROR_MSG_UNKNOW = "Unknow error";

    private static final String TAG = BaiduItf.class.getSimpleName();
    /**
     * Process-wide instance. The factories lazily create or replace it and reset clears it, so
     * every caller shares one Token.
     */
    private static BaiduItf sItf;

    /**
     * The generators copy accessToken and refreshToken into the URL at build time, so a Request
     * built before the token changes keeps the old values.
     */
    private Token mToken;

    /**
     * Lazily creates the shared instance from the token stored for this context. If
     * Token.isComplete is false, nothing is kept and null is returned, so the next call tries
     * again. Once the instance exists, later calls return it without reading storage, whatever
     * context they pass.
     */
    public static BaiduItf instance(Context context) {
        if (sItf == null) {
            Token token = new Token();
            Log.d(TAG, "Retrieve Token ... ");
            token.retrieve(context);
            if (token.isComplete()) {
                sItf = new BaiduItf(token);
            }
        }

        return sItf;
    }

    /**
     * Same as the three-argument form with correct set to true, so the token is also committed to
     * the server.
     */
    public static BaiduItf instance(Context context, Token token) {
        return instance(context, token, true);
    }

    /**
     * Saves the given token and always replaces the shared instance, discarding any earlier one.
     * With correct true it also sends an addusertoken request; the outcome is only logged.
     */
    public static BaiduItf instance(Context context, Token token, boolean correct) {
        token.save(context);
        sItf = new BaiduItf(token);
        if (correct) {
            sItf.pcsDevGenAddUserToken().request(new ShortRequest.Listener() {
                @Override
                public void onShortRequestResult(ShortRequest request) {
                    Log.d(TAG, "Commit token to the baidu server, ok ? " + request.isSuccess());
                }
            });
        }
        return sItf;
    }

    /**
     * Clears the shared instance; the next instance(Context) call rebuilds it from the stored
     * token.
     */
    public static void reset() {
        sItf = null;
    }

    /**
     * Commits this instance's token; the outcome is only logged and never reported back.
     */
    public void autoCommitToken(){
        pcsDevGenAddUserToken().request(new ShortRequest.Listener() {
            @Override
            public void onShortRequestResult(ShortRequest request) {
                Log.d(TAG, "Commit token to the baidu server, ok ? " + request.isSuccess());
            }
        });
    }
    private BaiduItf(Token token) {
        mToken = token;
    }

    public Token getToken() {
        return mToken;
    }

    /**
     * Parses a camera list reply. Own devices get stream_id, cvr_day and the two times; shared
     * devices get shareid and uk. Returns null when neither list key holds an array, or when any
     * element lacks a field it needs.
     */
    @Nullable
    public static CamDevice[] getCamList(Request req) {
        JSONArray jarray;
        boolean isGetShared = false;
        Object result = req.getObject(BaiduItf.KEY_LIST);
        // getObject returns null for a missing key, and that null is what switches parsing to the
        // shared-device key.
        if (result == null) {
            result = req.getObject(BaiduItf.KEY_SHARE_LIST);
            isGetShared = true;
        }

        if (result == null || !(result instanceof JSONArray)) {
            return null;
        }

        jarray = (JSONArray) result;
        // The array length fixes the result size, so an empty array yields an empty, non-null
        // array.
        final int count = jarray.length();
        CamDevice[] camList = new CamDevice[count];
        CamDevice d;
        JSONObject jobj;
        try {
            for (int i = 0; i < jarray.length(); i++) {
                camList[i] = new CamDevice();
                d = camList[i];
                jobj = (JSONObject) jarray.get(i);
                d.deviceId = jobj.getString(BaiduItf.KEY_DEVICE_ID);
                d.description = jobj.getString(BaiduItf.KEY_DESCRIPTION);
                d.share = jobj.getInt(BaiduItf.KEY_SHARE);
                d.status = jobj.getInt(BaiduItf.KEY_STATUS);
                d.thumbnail = jobj.getString(BaiduItf.KEY_THUMBNAIL);

                if (isGetShared) {
                    d.mIsFromShare = true;
                    d.shareId = jobj.getString(BaiduItf.KEY_SHARE_ID);
                    d.uk = jobj.getString(BaiduItf.KEY_UK);
                } else {
                    d.mIsFromShare = false;
                    d.streamId = jobj.getString(BaiduItf.KEY_STREAM_ID);
                    d.cvrDay = jobj.getInt(BaiduItf.KEY_CVR_DAY);
                    // Server times are seconds, and multiplying by 1000 gives the milliseconds
                    // that Date expects: 1,500,000,000 becomes 1,500,000,000,000.
                    d.expireTime = new Date(jobj.getLong(BaiduItf.KEY_EXPIRE_TIME) * 1000);
                    d.cvrEndTime = new Date(jobj.getLong(BaiduItf.KEY_CVR_END_TIME) * 1000);
                }

            }
        } catch (JSONException e) {
            // A missing or mistyped field in any element discards the whole list, not just that
            // device.
            return null;
        }

        return camList;
    }

    /**
     * Parses a playlist reply whose "results" array holds one [start, end, type] triple per
     * segment. For example, [100, 160, 1] gives an item from 100 to 160 with type 1, TYPE_ALERT.
     * The argument is cast directly, so it must be a BaiduItf.Request. A missing body or a
     * malformed entry returns null; an empty results array returns an empty array.
     */
    public static PlaybackItem[] getPlayBackList(ShortRequest request) {
        Request req = (Request) request;
        PlaybackItem[] playbackList;
        try {
            JSONObject jobj = req.getJSONObject();
            if (jobj == null) {
                return null;
            }

            JSONArray jarray = jobj.getJSONArray(KEY_RESULTS);
            final int count = jarray.length();
            playbackList = new PlaybackItem[count];
            JSONArray jitem;
            PlaybackItem item;
            for (int i = 0; i < count; i++) {
                jitem = jarray.getJSONArray(i);
                item = new PlaybackItem();
                item.startTime = jitem.getLong(0);
                item.endTime = jitem.getLong(1);
                item.type = jitem.getInt(2);

                playbackList[i] = item;
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only wraps an exception that
            // decoding UTF-8 does not raise.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            return null;
        }

        return playbackList;
    }

    /**
     * Returns the url of each object in the reply's "list" array, in order. Returns null for a
     * missing body, a missing list, any entry that is not an object, or any entry without url.
     */
    public static String[] getThumbnailList(Request req) {
        try {
            JSONObject jobj = req.getJSONObject();
            if (jobj == null) {
                return null;
            }

            JSONArray jarray = jobj.getJSONArray(KEY_LIST);
            final int count = jarray.length();
            String[] thumbnailList = new String[count];
            for (int i = 0; i < count; i++) {
                Object item = jarray.get(i);
                if (!(item instanceof JSONObject)) {
                    return null;
                }

                jobj = (JSONObject) item;

                thumbnailList[i] = jobj.getString(KEY_URL);
            }
            return thumbnailList;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the "server_list" strings of a reply. An empty list also yields null, so a non-null
     * result always holds at least one server. Unlike getPlayBackList, an encoding failure returns
     * null instead of throwing.
     */
    @Nullable
    public static String[] getUploadServers(Request req) {
        JSONObject jobj;
        try {
            jobj = req.getJSONObject();
            if (jobj == null) {
                return null;
            }
            JSONArray jarray = jobj.getJSONArray(KEY_SERVER_LIST);
            final int count = jarray.length();
            if (count == 0) {
                return null;
            }

            String[] servers = new String[count];
            for (int i = 0; i < count; i++) {
                servers[i] = jarray.getString(i);
            }

            return servers;
        } catch (JSONException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Builds the passport request for the logged-in user; the access token is its only parameter.
     */
    public ShortRequest openGenGetLoggedInUserRequest() {
        Request req = new Request(Open_GET_LOGGED_IN_USER);
        String urlString = new URLStringBuilder(URL_GET_LOGGED_IN_USER).addParam(
                "access_token", getToken().accessToken).build();
        req.setURLString(urlString);
        return req;
    }

    /**
     * Inserts the portrait value into the tiny-image pattern with String.format. The value is not
     * URL-encoded first; the full-size builder below differs only in its path.
     */
    public ShortRequest openGenTinyPortraitRequest(String portrait) {
        Request req = new Request(Open_TINY_PORTRAIT);
        req.setURLString(String.format(URL_TINY_PORTRAIT, portrait));
        return req;
    }

    public ShortRequest openGenPortraitRequest(String portrait) {
        Request req = new Request(Open_PORTRAIT);
        req.setURLString(String.format(URL_PORTRAIT, portrait));
        return req;
    }

    /**
     * Builds a register request. The description is URL-encoded here before it is added, and
     * refresh true also appends the refresh token. A null description makes URLEncoder throw.
     */
    public ShortRequest pcsDevGenRegisterCamRequest(String id, String description,
                                                    boolean refresh) {
        String encodeDescription;
        try {
            encodeDescription = URLEncoder.encode(description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Request req = new Request(PcsDev_REGISTER_CAM);
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                KEY_METHOD, "register").addParam(KEY_DEVICE_ID, id).addParam(KEY_DESC,
                encodeDescription).addParam("access_token", getToken().accessToken);
        if (refresh) {
            sbuilder.addParam("refresh_token", getToken().refreshToken);
        }
        req.setURLString(sbuilder.build());

        return req;
    }

    public ShortRequest pcsDevGenRegisterCamRequest(String id, String description) {
        return pcsDevGenRegisterCamRequest(id, description, false);
    }

    /**
     * Builds a drop request for the camera with this device id.
     */
    public ShortRequest pcsDevGenUnregisterCamRequest(String deviceId) {
        Request req = new Request(PcsDev_UNREGISTER_CAM);
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(KEY_METHOD, "drop")
                .addParam(KEY_DEVICE_ID, deviceId)
                .addParam("access_token", getToken().accessToken)
                .build();
        req.setURLString(urlString);
        return req;
    }

    /**
     * Builds an update request from dev.deviceId and the new description. Only deviceId is read
     * from dev, and the description is URL-encoded here.
     */
    public ShortRequest pcsDevGenModifyDescriptionRequest(CamDevice dev, String description) {
        String encodeDescription;
        try {
            encodeDescription = URLEncoder.encode(description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Request req = new Request(PcsDev_MODIFY_DESCRIPTION);
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(KEY_METHOD, "update")
                .addParam("access_token", getToken().accessToken)
                .addParam(KEY_DEVICE_ID, dev.deviceId)
                .addParam(KEY_DESC, encodeDescription)
                .build();
        req.setURLString(urlString);

        return req;
    }

    /**
     * Builds a list request for the user's own cameras, with device_type fixed to "1".
     */
    public ShortRequest pcsDevGenGetMyCamsRequest() {
        Request req = new Request(PcsDev_GET_MY_CAMS);
        String urlString = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "list")
                .addParam("access_token", getToken().accessToken)
                .addParam("device_type", "1")
                .build();
        req.setURLString(urlString);

        return req;
    }

    /**
     * Fetches whatever the device's thumbnail URL points to. The error mapping ignores the body:
     * 200 gives 0, -1 (no response) gives ERROR_UNREACHED, any other status gives ERROR_UNKNOWN,
     * and the message is null.
     */
    public ShortRequest pcsDevGenThumbnailByCamDevRequest(CamDevice device) {
        Request req = new Request(PcsDev_THUMBNAIL_BY_CAMDEV) {
            @Override
            protected int findErrorCode() {
                int code = getRespondCode();
                if (code == 200) {
                    return 0;
                } else if (code != -1) {
                    return ERROR_UNKNOWN;
                } else {
                    return ERROR_UNREACHED;
                }
            }

            @Override
            protected String findErrorMsg() {
                return null;
            }
        };
        req.setURLString(device.thumbnail);
        return req;
    }

    /**
     * Builds a meta POST for one or more cameras. The first device alone decides the list form:
     * own devices send their ids, shared devices send {shareid, uk} objects. Own devices "a" and
     * "b" give the body param={"list":["a","b"]}. Passing no devices throws
     * IllegalArgumentException.
     */
    public ShortRequest pcsDevGenGetCamInfo(CamDevice... devices) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                BaiduItf.KEY_METHOD, "meta").addParam("access_token", getToken().accessToken);

        final int count = devices.length;
        if (count == 0) {
            throw new IllegalArgumentException(
                    "At least 1 CamDevice should be passed as params");
        }

        boolean isFromShare = devices[0].isFromShare();
        JSONArray jarray = new JSONArray();
        if (!isFromShare) {
            for (CamDevice cam : devices) {
                jarray.put(cam.deviceId);
            }
        } else {
            for (CamDevice cam : devices) {
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("shareid", cam.shareId);
                    jobj.put("uk", cam.uk);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                jarray.put(jobj);
            }
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(BaiduItf.KEY_LIST, jarray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The body is the form field "param=" followed by the JSON text, encoded by getBytes with
        // the platform default charset. The URL carries only the method and the token.
        String outContent = "param=" + jobj;
        Request req = new Request(PcsDev_GET_CAM_INFO);
        req.setURLString(sbuilder.build());
        req.setPostData(outContent.getBytes());

        return req;
    }

    /**
     * Builds a validate request for a device id, authenticated by the access token.
     */
    public ShortRequest pcsDevGenValidateRequest(String deviceId) {
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(BaiduItf.KEY_METHOD,
                "validate")
                .addParam("access_token", getToken().accessToken)
                .addParam(KEY_DEVICE_ID, deviceId)
                .build();
        Request req = new Request(PcsDev_VALIDATE);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Builds a getconntoken request; only deviceId is read from the device.
     */
    public ShortRequest pcsDevGenGetConnToken(CamDevice device) {
        String urlString = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "getconntoken")
                .addParam("access_token", getToken().accessToken)
                .addParam(KEY_DEVICE_ID, device.deviceId)
                .build();
        Request req = new Request(PcsDev_GET_CONN_TOKEN);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Builds a createshare request with shareType sent as its number. A password is URL-encoded
     * and added only when it is non-null, so a null password leaves the parameter out entirely.
     */
    public ShortRequest pcsDevGenCreateShareRequest(String deviceId, int shareType,
                                                    String sharePassword) {
        String encodePassword = null;
        if (sharePassword != null) {
            try {
                encodePassword = URLEncoder.encode(sharePassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "createshare")
                .addParam("access_token", getToken().accessToken)
                .addParam(KEY_DEVICE_ID, deviceId)
                .addParam(KEY_SHARE, String.valueOf(shareType));
        if (encodePassword != null) {
            sbuilder.addParam(KEY_PASSWORD, encodePassword);
        }

        Request req = new Request(PcsDev_CREATE_SHARE);
        req.setURLString(sbuilder.build());

        return req;
    }

    /**
     * Builds a cancelshare request; the given share id is sent in the deviceid parameter.
     */
    public ShortRequest pcsDevGenCancelShareRequest(String shareId) {
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                BaiduItf.KEY_METHOD, "cancelshare").addParam("access_token",
                getToken().accessToken).addParam(KEY_DEVICE_ID, shareId).build();
        Request req = new Request(PcsDev_CANCEL_SHARE);
        req.setURLString(urlString);
        return req;
    }

    public ShortRequest pcsDevGenGetShareCamsRequest(int offset, int count) {
        return pcsDevGenGetSharedCamsRequest(offset, count);
    }

    /**
     * Builds a listshare request that is signed instead of carrying the access token. A negative
     * offset or count throws. A count above 100 is cut to 100, so (0, 250) asks for 100 entries
     * starting at 0.
     */
    public ShortRequest pcsDevGenGetSharedCamsRequest(int offset, int count) {
        if (offset < 0 || count < 0) {
            throw new IllegalArgumentException("start:" + offset + ", count:" + count);
        }

        if (count > 100) {
            count = 100;
        }

        MessageDigest mdInst = null;
        try {
            mdInst = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        Date date = new Date();
        // Expiry is in whole seconds, 60 seconds from now: a clock of 1,000,000,000,500 ms gives
        // 1,000,000,060.
        long expire = date.getTime() / 1000 + 60;
        // use md5 to make sign
        String s_sign = "YOUR_APP_ID" + String.valueOf(expire)
                + "YOUR_API_KEY" + "YOUR_SECRET_KEY";
        // The digest input joins the fixed strings and the expire value in a fixed order; changing
        // the order or any part gives a different signature.
        mdInst.update(s_sign.getBytes());
        StringBuffer sbuf = new StringBuffer();
        byte[] md = mdInst.digest();
        // Turns each signed digest byte into two lowercase hex digits. -1 becomes 255 and so "ff",
        // and 10 becomes "0a" through the zero padding, so the 16-byte digest gives 32 characters.
        for (int i = 0; i < md.length; i++) {
            int number = md[i];
            if (number < 0) {
                number += 256;
            }
            if (number < 16) {
                sbuf.append("0");
            }
            sbuf.append(Integer.toHexString(number));
        }
        String realSign = sbuf.toString();
        // The sign parameter joins two fixed strings and the hex digest with hyphens. expire is
        // sent as well and carries the same value that went into the digest.
        String finalsign = "YOUR_APP_ID" + "-" + "YOUR_API_KEY" + "-" + realSign;
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                KEY_METHOD, "listshare").addParam("sign", finalsign).addParam("expire",
                String.valueOf(expire)).addParam("start", String.valueOf(offset)).addParam(
                "num", String.valueOf(count)).build();
        Request req = new Request(PcsDev_GET_SHARED_CAMS);
        req.setURLString(urlString);

        return req;
    }

    /**
     * Builds a subscribe request for a shared camera from its shareId and uk. uk is URL-encoded
     * here, so a null uk makes URLEncoder throw.
     */
    public ShortRequest pcsDevGenCamSubscribeRequest(CamDevice device) {
        String encodeUk;
        try {
            encodeUk = URLEncoder.encode(device.uk, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                BaiduItf.KEY_METHOD, "subscribe").addParam("access_token",
                getToken().accessToken).addParam(KEY_SHARE_ID, device.shareId)
                .addParam(KEY_UK, encodeUk).build();
        Request req = new Request(PcsDev_SUBSCRIBE_CAM);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Mirror of the subscribe builder with method unsubscribe, using the same shareId and encoded
     * uk.
     */
    public ShortRequest pcsDevGenCamUnsubscribeRequest(CamDevice device) {
        String encodeUk;
        try {
            encodeUk = URLEncoder.encode(device.uk, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                BaiduItf.KEY_METHOD, "unsubscribe").addParam("access_token",
                getToken().accessToken).addParam(KEY_SHARE_ID, device.shareId)
                .addParam(KEY_UK, encodeUk).build();
        Request req = new Request(PcsDev_UNSUBSCRIBE_CAM);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Lists the cameras the user has subscribed to, authenticated by the access token.
     */
    public ShortRequest pcsDevGenGetSubscribeCamsRequest() {
        String urlString = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(BaiduItf.KEY_METHOD, "listsubscribe")
                .addParam("access_token", getToken().accessToken)
                .build();
        Request req = new Request(PcsDev_GET_SUBSCRIBED_CAMS);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Commits the user token to the PCS server.
     */
    public ShortRequest pcsDevGenAddUserToken() {
        // Both tokens of this instance go into the URL. instance(Context, Token, boolean) and
        // autoCommitToken send this request.
        String urlString = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "addusertoken")
                .addParam("access_token", getToken().accessToken)
                .addParam("refresh_token", getToken().refreshToken)
                .build();
        Request req = new Request(PcsDev_ADD_TOKEN);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Builds the extended locate-upload request from the device id and streamId. No access token
     * is added.
     */
    public ShortRequest pcsDevGenLocateUploadEX(CamDevice device) {
        String urlString = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "locateuploadex")
                .addParam(KEY_DEVICE_ID, device.deviceId)
                .addParam(KEY_STREAMID, device.streamId).build();
        Request req = new Request(PcsDev_LOCATE_UPLOAD_EX);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Same parameters as the extended form, but with method locateupload.
     */
    public ShortRequest pcsDevGenLocateUpload(CamDevice device) {
        String urlString = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                KEY_METHOD, "locateupload").addParam(KEY_DEVICE_ID, device.deviceId)
                .addParam(KEY_STREAMID, device.streamId).build();
        Request req = new Request(PcsDev_LOCATE_UPLOAD);
        req.setURLString(urlString);
        return req;
    }

    /**
     * Builds a live-play request. A shared device is addressed by shareid and uk with password "0"
     * and no token; an own device by the access token and its device id.
     */
    public ShortRequest pcsDevGenLivePlayRequest(CamDevice device) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                BaiduItf.KEY_METHOD, "liveplay");
        if (device.isFromShare()) {
            sbuilder.addParam(KEY_SHARE_ID, device.shareId).addParam(KEY_UK, device.uk)
                    .addParam(KEY_PASSWORD, "0");
        } else {
            sbuilder.addParam("access_token", mToken.accessToken).addParam(KEY_DEVICE_ID,
                    device.deviceId);
        }
        Request req = new Request(PcsDev_LIVE_PLAY);
        req.setURLString(sbuilder.build());

        return req;
    }

    /**
     * Builds a playlist request for one device; start and end go unchanged into st and et.
     */
    public ShortRequest pcsDevGenGetPlayListRequest(CamDevice device, long start, long end) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "playlist")
                .addParam("access_token", mToken.accessToken)
                .addParam(KEY_DEVICE_ID, device.deviceId)
                .addParam(KEY_START_TIME, String.valueOf(start))
                .addParam(KEY_END_TIME, String.valueOf(end));
        Request req = new Request(PcsDev_GET_PLAY_LIST);
        req.setURLString(sbuilder.build());

        return req;
    }

    /**
     * Builds a vod request for one playback item's start and end. Like the thumbnail requests, its
     * error mapping uses the status only, but it reports an empty message instead of null.
     */
    public ShortRequest pcsDevGenPlayBackRequest(String deviceId, PlaybackItem item) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE).addParam(
                BaiduItf.KEY_METHOD, "vod").addParam("access_token", mToken.accessToken)
                .addParam(KEY_DEVICE_ID, deviceId).addParam(KEY_START_TIME,
                        String.valueOf(item.startTime)).addParam(KEY_END_TIME,
                        String.valueOf(item.endTime));
        Request req = new Request(PcsDev_PLAY_BACK) {
            @Override
            protected int findErrorCode() {
                int code = getRespondCode();
                if (code == 200) {
                    return 0;
                } else if (code != -1) {
                    return ERROR_UNKNOWN;
                } else {
                    return ERROR_UNREACHED;
                }
            }

            @Override
            protected String findErrorMsg() {
                return "";
            }
        };
        req.setURLString(sbuilder.build());

        return req;
    }

    /**
     * Builds a clip request that stores the item's range under fileName. The name is added without
     * the URL-encoding that descriptions get.
     */
    public ShortRequest pcsDevGenClipMediaRequest(String devId, PlaybackItem item, String fileName) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(BaiduItf.KEY_METHOD, "clip")
                .addParam("access_token", mToken.accessToken)
                .addParam(BaiduItf.KEY_DEVICE_ID, devId)
                .addParam(KET_CLIP_NAME, fileName)
                .addParam(KEY_START_TIME, String.valueOf(item.startTime))
                .addParam(KEY_END_TIME, String.valueOf(item.endTime));
        Request req = new Request(PcsDev_CLIP_MEDIA);
        req.setURLString(sbuilder.build());

        return req;
    }

    /**
     * Builds a vodseek request for the given time on the device.
     */
    public ShortRequest pcsDevGenMediaSeekRequest(String devId, long time) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "vodseek")
                .addParam("access_token",
                        mToken.accessToken).addParam(BaiduItf.KEY_DEVICE_ID, devId)
                .addParam(KEY_TIME, String.valueOf(time));
        Request req = new Request(PcsDev_MEDIA_SEEK);
        req.setURLString(sbuilder.build());
        return req;
    }

    /**
     * Builds a thumbnail listing for a time range; getLatest is sent as latest=1 or latest=0.
     */
    public ShortRequest pcsDevGenListThumbnailByTimeRequest(String devId, long startTime,
                                                            long endTime, boolean getLatest) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(KEY_METHOD, "thumbnail")
                .addParam("access_token", mToken.accessToken)
                .addParam(KEY_DEVICE_ID, devId)
                .addParam(KEY_START_TIME, String.valueOf(startTime))
                .addParam(KEY_END_TIME, String.valueOf(endTime))
                .addParam(KEY_LATEST, getLatest ? "1" : "0");
        Request req = new Request(PcsDev_LIST_THUMBNAIL_BY_TIME);
        req.setURLString(sbuilder.build());
        return req;
    }

    /**
     * Fetches one thumbnail URL exactly as given. The status-only mapping returns 0 for 200,
     * ERROR_UNREACHED for -1 and ERROR_UNKNOWN for any other status, with an empty message.
     */
    public ShortRequest pcsDevGenThumbnailByListItemRequest(String thumbnailUrl) {
        Request req = new Request(PcsDev_THUMBNAIL_BY_LIST_ITEM) {
            @Override
            protected int findErrorCode() {
                int code = getRespondCode();
                if (code == 200) {
                    return 0;
                } else if (code != -1) {
                    return ERROR_UNKNOWN;
                } else {
                    return ERROR_UNREACHED;
                }
            }

            @Override
            protected String findErrorMsg() {
                return "";
            }
        };
        req.setURLString(thumbnailUrl);
        return req;
    }

    /**
     * Builds an info request for an own device from its device id and its stream_id.
     */
    public ShortRequest pcsDevGenGetDevInfoRequest(CamDevice device) {
        URLStringBuilder sbuilder = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(BaiduItf.KEY_METHOD, "info").addParam(BaiduItf.KEY_DEVICE_ID,
                        device.deviceId)
                .addParam(BaiduItf.KEY_STREAM_ID, device.streamId)
                .addParam("access_token", mToken.accessToken);
        Request req = new Request(PcsDev_GET_DEV_INFO);
        req.setURLString(sbuilder.build());
        return req;
    }

    /**
     * Builds a control request. The ControlInfo is packed to JSON, URL-encoded and sent as
     * command. Its ControlCmd is kept as innerTag, so getControlCommand can later tell which
     * command a finished request carried.
     */
    public ShortRequest pcsDevGenCamControlRequest(String deviceId, ControlInfo info) {
        String json = info.pack().toString();
        String encodeCmd;
        try {
            encodeCmd = URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        String urlString = new URLStringBuilder(URL_PCS_DEVICE)
                .addParam(BaiduItf.KEY_METHOD, "control")
                .addParam("access_token", mToken.accessToken)
                .addParam(BaiduItf.KEY_DEVICE_ID, deviceId)
                .addParam("command", encodeCmd)
                .build();
        // Success needs both the base check (error code 0) and a usable device reply. The userData
        // object must be non-empty and its result must not be "FAIL", and any parse error counts
        // as failure. The reply is parsed with a plain ControlInfo whose command is null.
        Request req = new Request(PcsDev_CAM_CONTROL) {
            @Override
            protected boolean confirmNoError() {
                boolean noError = super.confirmNoError();
                if (noError) {
                    ControlInfo info;
                    try {
                        info = new ControlInfo(null, this);
                        if (info.data.length() == 0 || VALUE_FAIL.equals(info.resultObj)) {
                            noError = false;
                        }
                    } catch (JSONException e) {
                        noError = false;
                    } catch (UnsupportedEncodingException e) {
                        noError = false;
                    }
                }
                return noError;
            }
        };
        req.setURLString(urlString);
        req.innerTag = info.getCmd();
        return req;
    }

    /**
     * Builds a file download under the app folder, so "a.jpg" becomes "/apps/corsee/a.jpg". The
     * path is appended as is, so a leading slash produces a double slash.
     */
    public ShortRequest pcsFileDownload(String path) {
        String urlString = new URLStringBuilder(URL_PCS_FILE)
                .addParam(KEY_METHOD, "download")
                .addParam("access_token", mToken.accessToken)
                .addParam("path", "/apps/corsee/" + path)
                .build();
        Request req = new Request(PcsFile_DOWNLOAD);
        req.setURLString(urlString);

        return req;
    }

    /**
     * Returns the command stored by pcsDevGenCamControlRequest. Any other kind of request, or one
     * with no tag, throws IllegalArgumentException; in this file only control requests set the
     * tag.
     */
    public static ControlCmd getControlCommand(ShortRequest reqeust) {
        if (!(reqeust instanceof Request) || ((Request) reqeust).innerTag == null) {
            throw new IllegalArgumentException("Not a Cam Control Requset");
        }

        return (ControlCmd) ((Request) reqeust).innerTag;
    }

    /**
     * Request type that every generator returns. It caches the parsed JSON body and maps the
     * status and error_code to ERROR_* values through hooks overridden from HTTPShortRequest.
     * innerTag holds the ControlCmd of control requests.
     */
    public static class Request extends HTTPShortRequest {
        private JSONObject mJSONObject;
        private Object innerTag;

        /**
         * Only code in this package can construct it, so callers outside get requests from the
         * generators.
         */
        Request(int type) {
            setType(type);
        }

        /**
         * Returns the raw value under key, or null when there is no body, the body is not JSON, or
         * the key is missing.
         */
        @Nullable
        public Object getObject(String key) {
            Object obj = null;
            try {
                JSONObject jobj = getJSONObject();
                obj = jobj == null ? null : jobj.get(key);
            } catch (JSONException e) {
                // ignore it
            } catch (UnsupportedEncodingException e) {
                // ignore it
            }
            return obj;
        }

        /**
         * Like getObject, but read through getString; any failure gives null.
         */
        @Nullable
        public String getStringValue(String key) {
            String value = null;
            try {
                JSONObject jobj = getJSONObject();
                value = jobj == null ? null : jobj.getString(key);
            } catch (JSONException e) {
                // ignore it
            } catch (UnsupportedEncodingException e) {
                // ignore it
            }

            return value;
        }

        /**
         * Parses the body as UTF-8 JSON once and caches the result. With no data it returns null
         * and caches nothing, so a later call made after data arrives parses then. A body that is
         * not a JSON object throws JSONException on every call.
         */
        @Nullable
        public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
            if (mJSONObject == null) {
                byte[] data;
                data = getData();
                if (data == null) {
                    return null;
                }

                mJSONObject = new JSONObject(new String(getData(), "UTF-8"));
            }

            return mJSONObject;
        }

        /**
         * Clears the cached JSON before the base hook runs, so a reused request never returns the
         * previous reply's object.
         */
        @Override
        protected void requestBegin() {
            mJSONObject = null;
            super.requestBegin();
        }

        /**
         * 200 gives ERROR_NONE and -1 (no response) gives ERROR_UNREACHED. Any other status reads
         * error_code from the body, so a 400 reply with {"error_code":31023} gives ERROR_PARAMS.
         * No body, bad JSON or no error_code leaves ERROR_UNKNOWN.
         */
        @Override
        protected int findErrorCode() {
            int code = getRespondCode();
            if (code == 200) {
                return 0;
            } else if (code == -1) {
                return ERROR_UNREACHED;
            }

            JSONObject json;
            int ecode = ERROR_UNKNOWN;
            try {
                json = getJSONObject();
                if (json != null) {
                    ecode = json.getInt(KEY_ERROR_CODE);
                }
            } catch (JSONException e) {
                // ignore it
            } catch (UnsupportedEncodingException e) {
                // ignore it
            }

            return ecode;
        }

        /**
         * Chooses the message from the current error: empty for ERROR_NONE, ERROR_MSG_UNKNOW for
         * ERROR_UNKNOWN, and otherwise the body's error_msg, falling back to empty.
         * ERROR_UNREACHED also takes the body branch and, with no body, ends empty.
         */
        @Override
        protected String findErrorMsg() {
            JSONObject json;
            String errmsg = "";
            if (getError() == ERROR_NONE) {
                errmsg = "";
            } else if (getError() == ERROR_UNKNOWN) {
                errmsg = ERROR_MSG_UNKNOW;
            } else {
                try {
                    json = getJSONObject();
                    if (json != null) {
                        errmsg = json.getString(KEY_ERROR_MSG);
                    }
                } catch (JSONException e) {
                    // ignore it
                } catch (UnsupportedEncodingException e) {
                    // ignore it
                }
            }

            return errmsg;
        }

        /**
         * Success means the error code is exactly ERROR_NONE; the control request adds its own
         * reply checks on top of this.
         */
        @Override
        protected boolean confirmNoError() {
            return getError() == ERROR_NONE;
        }

    }

    /**
     * Camera record filled by getCamList or passed as a Parcelable. Shared devices set
     * mIsFromShare and use shareId and uk. Own devices use streamId, cvrDay, expireTime and
     * cvrEndTime. The meta and live-play builders choose their parameters through isFromShare.
     */
    public static final class CamDevice implements Parcelable {
        // 设备id
        public String deviceId;
        // 0:未分享，1：公共分享，2：私有分享
        public int share;
        // 分享的shareid
        public String shareId;
        // 1:online, 0:offline
        public int status;
        // 描述信息
        public String description;
        // streamid identifys the cam
        public String streamId;

        /**
         * Together with shareId, addresses a shared camera in the meta, subscribe, unsubscribe and
         * live-play requests.
         */
        public String uk;

        /**
         * Converted from seconds in the reply; getCamList leaves it null for shared devices.
         */
        public Date expireTime;

        public Date cvrEndTime;

        /**
         * 缩略图地址
         */
        public String thumbnail;

        /**
         * 存储时长，单位天
         */
        public int cvrDay;

        /**
         * Set only by getCamList, the boolean constructor or unparceling. The no-argument
         * constructor leaves it false, which marks an own device.
         */
        private boolean mIsFromShare;

        public CamDevice() {
        }

        public CamDevice(boolean isFromShare) {
            mIsFromShare = isFromShare;

        }

        /**
         * Both accessors return the same flag.
         */
        public boolean isFromShare() {
            return isFromShared();
        }

        public boolean isFromShared() {
            return mIsFromShare;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match createFromParcel field for field, so a new field goes at the
         * same position in both. The flag is written as a boxed Boolean through writeValue, and
         * the dates go through Serializable, so null dates come back as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.deviceId);
            dest.writeString(this.shareId);
            dest.writeString(this.streamId);
            dest.writeString(this.uk);
            dest.writeString(this.description);
            dest.writeInt(this.cvrDay);
            dest.writeSerializable(this.expireTime);
            dest.writeInt(this.share);
            dest.writeInt(this.status);
            dest.writeString(this.thumbnail);
            dest.writeSerializable(this.cvrEndTime);
            dest.writeValue(this.mIsFromShare);
        }

        public static final Parcelable.Creator<CamDevice> CREATOR =
                new Parcelable.Creator<CamDevice>() {
                    @Override
                    public CamDevice createFromParcel(Parcel source) {
                        CamDevice cam = new CamDevice();
                        cam.deviceId = source.readString();
                        cam.shareId = source.readString();
                        cam.streamId = source.readString();
                        cam.uk = source.readString();
                        cam.description = source.readString();
                        cam.cvrDay = source.readInt();
                        cam.expireTime = (Date) source.readSerializable();
                        cam.share = source.readInt();
                        cam.status = source.readInt();
                        cam.thumbnail = source.readString();
                        cam.cvrEndTime = (Date) source.readSerializable();
                        // readValue returns the Boolean written by writeValue, and the cast
                        // unboxes it into the primitive field.
                        cam.mIsFromShare = (Boolean) source.readValue(null);

                        return cam;
                    }

                    @Override
                    public CamDevice[] newArray(int size) {
                        return new CamDevice[size];
                    }
                };
    }

    /**
     * One recording segment from a playlist reply, used by the vod and clip builders. type holds
     * the third number of the reply's triple.
     */
    public static class PlaybackItem implements Parcelable {
        public static final int TYPE_EVENT = 0;
        public static final int TYPE_ALERT = 1;
        public long startTime;
        public long endTime;
        public int type;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * startTime, endTime and type are written and read back in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.startTime);
            dest.writeLong(this.endTime);
            dest.writeInt(this.type);
        }

        public static final Parcelable.Creator<PlaybackItem> CREATOR =
                new Parcelable.Creator<PlaybackItem>() {
                    @Override
                    public PlaybackItem createFromParcel(Parcel source) {
                        PlaybackItem item = new PlaybackItem();
                        item.startTime = source.readLong();
                        item.endTime = source.readLong();
                        item.type = source.readInt();

                        return item;
                    }

                    @Override
                    public PlaybackItem[] newArray(int size) {
                        return new PlaybackItem[size];
                    }
                };
    }

    /**
     * One push-schedule rule: a start and end time of day plus a bit set of weekdays, with SUNDAY
     * as bit 0 up to SATURDAY as bit 6. WEEKDAY_VALUES maps bit i to the digit i+1 used on the
     * wire. id is neither read nor written by the JSON code here.
     */
    public static class PushTimeRule implements Cloneable {
        public static final String KEY_START = "start";
        public static final String KEY_END = "end";
        public static final String KEY_WEEK = "week";

        public static final int SUNDAY = 1;
        public static final int MONDAY = 1 << 1;
        public static final int TUESDAY = 1 << 2;
        public static final int WEDNESDAY = 1 << 3;
        public static final int THURSDAY = 1 << 4;
        public static final int FRIDAY = 1 << 5;
        public static final int SATURDAY = 1 << 6;

        /**
         * The masks in Sunday-first order, the same order as WEEKDAY_VALUES.
         */
        public static final int[] WEEK_DAYS = new int[]{
                SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
        };

        private static final String[] WEEKDAY_VALUES = new String[]{
                "1", "2", "3", "4", "5", "6", "7"
        };

        public long id;
        public long start;
        public long end;
        public int weekSet = 0;

        public PushTimeRule() {
        }

        /**
         * Parses a rule from start, end and week. The times are parsed with the given format and
         * moved forward by 86,400,000 ms, one day. pack formats only the clock part, so the shift
         * does not appear when the rule is sent back.
         */
        PushTimeRule(JSONObject jobj, DateFormat format) throws JSONException, ParseException {
            start = format.parse(jobj.getString(KEY_START)).getTime() + 1000 * 60 * 60 * 24;
            end = format.parse(jobj.getString(KEY_END)).getTime() + 1000 * 60 * 60 * 24;
            String weekSet = jobj.getString(KEY_WEEK);
            // The week text must be a comma list of digits 1 to 7, such as "1,3,7", "" or "2,";
            // anything else throws ParseException. Digit n sets bit n-1, so "1,3" gives 0b101,
            // SUNDAY | TUESDAY, and a repeated digit sets the same bit again.
            if (!weekSet.matches("([1-7],){0,6}[1-7]{0,1}")) {
                throw new ParseException("Invalid week set", -1);
            }
            String[] nums = TextUtils.split(weekSet, ",");
            for (String num : nums) {
                // Skips empty pieces, such as the one after a trailing comma.
                if (num.length() > 0) {
                    int number = Integer.valueOf(num) - 1;
                    this.weekSet |= 1 << number;
                }
            }
        }

        /**
         * Shallow copy; every field is a primitive, so the copy is fully independent.
         */
        @Override
        public PushTimeRule clone() {
            try {
                return (PushTimeRule) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * day is a mask, so several days ORed together return true if any one of them is set.
         */
        public boolean isContain(int day) {
            return (weekSet & day) != 0;
        }

        /**
         * include true ORs the mask in and false clears those bits; other days are left as they
         * are.
         */
        public void setWeekday(int day, boolean include) {
            if (include) {
                weekSet |= day;
            } else {
                weekSet &= ~day;
            }
        }

        /**
         * Serializes the rule with the given format. Days go out Sunday to Saturday with no
         * trailing comma, so SUNDAY | TUESDAY gives "1,3" and an empty set gives "".
         */
        JSONObject pack(DateFormat format) {
            try {
                JSONObject jobj = new JSONObject();
                jobj.put(KEY_START, format.format(new Date(start)));
                jobj.put(KEY_END, format.format(new Date(end)));
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 7; i++) {
                    if (isContain(1 << i)) {
                        builder.append(WEEKDAY_VALUES[i]).append(',');
                    }
                }
                String weekSet = builder.toString();
                if (weekSet.endsWith(",")) {
                    weekSet = weekSet.substring(0, weekSet.length() - 1);
                }
                jobj.put(KEY_WEEK, weekSet);

                return jobj;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Device settings for the setparam command. Its private keys hide the outer constants with the
     * same names, so inside this class KEY_DEVICE_ID is "id" and KEY_DESCRIPTION is "name". On the
     * wire, flags are the numbers 1 and 0.
     */
    public static class ParamsControlInfo extends ControlInfo {
        private static final String KEY_DEVICE_ID = "id";
        private static final String KEY_VERSION = "version";
        private static final String KEY_DESCRIPTION = "name";
        private static final String KEY_ENABLE = "enabled";
        private static final String KEY_AUDIO_ENABLE = "audio";
        private static final String KEY_LEDS_ENABLE = "led";
        private static final String KEY_INVERSE = "rotate";
        private static final String KEY_WELCOME_VOICE_ENABLE = "welcomeVoice";
        private static final String KEY_ALERT_PUSH_ENABLE = "alarmpush";
        private static final String KEY_WECHAT_PUSH_ENABLE = "weichatpush";
        private static final String KEY_EMAIL_PUSH_ENABLE = "mailpush";
        private static final String KEY_EMAIL_SENDER_SERVER = "mailsendserver";
        private static final String KEY_EMAIL_PORT = "mailPort";
        private static final String KEY_EMAIL_SENDER = "sender";
        private static final String KEY_EMAIL_SENDER_USER = "senduser";
        private static final String KEY_EMAIL_SENDER_PASSWORD = "sendpwd";
        private static final String KEY_EMAIL_RECEIVER = "receiver";
        private static final String KEY_EMAIL_COPYTO = "copyto";
        private static final String KEY_MOTION_DETECT_SENSITIVITY_LEVEL = "motionlevel";
        private static final String KEY_RECORD_ENABLE = "record";
        private static final String KEY_SHARED = "shared";
        private static final String KEY_SCENE = "scene";
        private static final String KEY_MODE = "mode";
        private static final String KEY_DEFINITION = "definition";
        private static final String KEY_HUMAN_DETECT = "passiveInfraredDetection";
        private static final String KEY_MOTION_DETECT = "motionDetection";

        private static final long serialVersionUID = -4046256992954713752L;

        /**
         * The string fields start as "", and pack sends "" for any that a caller has set to null.
         */
        public String deviceId = "";

        public String version = "";

        public String description = "";

        public boolean enable;

        public boolean audioEnable;

        public boolean ledsEnable;

        /**
         * rotate action
         */
        public boolean inverse;

        public boolean welcomeVoiceEnable;

        /**
         * alert
         */
        public boolean alertPushEnable;

        /**
         * wechat push
         */
        public boolean wechatPushEnable;

        /**
         * email push
         */
        public boolean emailPushEnable;
        public String emailSenderServer = "";

        public int emailPort;

        public String emailSender = "";

        public String emailSenderUser = "";

        public String emailSenderPassword = "";

        public String emailReceiver = "";

        public String emailCopyto = "";

        public int motionDetectSensitivityLevel;

        public boolean recordEnable;

        @Deprecated
        public boolean shared;

        public int scene;

        /**
         * 移动物体检测
         */
        public boolean motionDetectEnable;

        /**
         * 生物检测
         */
        public boolean humanDetectEnable;

        public int mode;
        public int definition;

        public ParamsControlInfo() {
            super(ControlCmd.SET_PARAM);
        }

        /**
         * Reads settings from a control reply's userData. Each key has its own try block, so a
         * missing or mistyped key keeps the field's default ("", false or 0) instead of failing
         * the whole parse. Only a missing userData makes the super constructor throw. Any non-zero
         * number counts as true.
         */
        ParamsControlInfo(Request res) throws UnsupportedEncodingException, JSONException {
            super(ControlCmd.SET_PARAM, res);

            try {
                deviceId = data.getString(KEY_DEVICE_ID);
            } catch (JSONException e) {
                // ignore it
            }

            try {
                version = data.getString(KEY_VERSION);
            } catch (JSONException e) {
                // ignore it
            }

            try {
                description = data.getString(KEY_DESCRIPTION);
            } catch (JSONException e) {
                // ignore it
            }

            try {
                enable = data.getInt(KEY_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                audioEnable = data.getInt(KEY_AUDIO_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                ledsEnable = data.getInt(KEY_LEDS_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                inverse = data.getInt(KEY_INVERSE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                welcomeVoiceEnable = data.getInt(KEY_WELCOME_VOICE_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                alertPushEnable = data.getInt(KEY_ALERT_PUSH_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                wechatPushEnable = data.getInt(KEY_WECHAT_PUSH_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailPushEnable = data.getInt(KEY_EMAIL_PUSH_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailSenderServer = data.getString(KEY_EMAIL_SENDER_SERVER);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailPort = data.getInt(KEY_EMAIL_PORT);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailSender = data.getString(KEY_EMAIL_SENDER);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailSenderUser = data.getString(KEY_EMAIL_SENDER_USER);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailSenderPassword = data.getString(KEY_EMAIL_SENDER_PASSWORD);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailReceiver = data.getString(KEY_EMAIL_RECEIVER);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                emailCopyto = data.getString(KEY_EMAIL_COPYTO);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                motionDetectSensitivityLevel = data.getInt(KEY_MOTION_DETECT_SENSITIVITY_LEVEL);
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                recordEnable = data.getInt(KEY_RECORD_ENABLE) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                shared = data.getInt(KEY_SHARED) != 0;
            } catch (JSONException e) {
                // ignore it;
            }

            try {
                scene = data.getInt(KEY_SCENE);
            } catch (JSONException e) {
                // ignore me;
            }

            try {
                mode = data.getInt(KEY_MODE);
            } catch (JSONException e) {
                // ignore me;
            }

            try {
                definition = data.getInt(KEY_DEFINITION);
            } catch (JSONException e) {
                // ignore me;
            }

            try {
                humanDetectEnable = data.getInt(KEY_HUMAN_DETECT) != 0;
            } catch (JSONException e) {
                // ignore me;
            }

            try {
                motionDetectEnable = data.getInt(KEY_MOTION_DETECT) != 0;
            } catch (JSONException e) {
                // ignore me;
            }
        }

        /**
         * Writes the command setparam and every setting, turning booleans into 1 or 0 and null
         * strings into "". version is read from replies but not written here.
         */
        @Override
        protected JSONObject pack() {
            JSONObject jobj = new JSONObject();

            try {
                jobj.put(KEY_COMMAND, ControlCmd.SET_PARAM.toString());
                jobj.put(KEY_DEVICE_ID, deviceId != null ? deviceId : "");
                jobj.put(KEY_DESCRIPTION, description != null ? description : "");
                jobj.put(KEY_ENABLE, enable ? 1 : 0);
                jobj.put(KEY_AUDIO_ENABLE, audioEnable ? 1 : 0);
                jobj.put(KEY_LEDS_ENABLE, ledsEnable ? 1 : 0);
                jobj.put(KEY_INVERSE, inverse ? 1 : 0);
                jobj.put(KEY_WELCOME_VOICE_ENABLE, welcomeVoiceEnable ? 1 : 0);
                jobj.put(KEY_ALERT_PUSH_ENABLE, alertPushEnable ? 1 : 0);
                jobj.put(KEY_WECHAT_PUSH_ENABLE, wechatPushEnable ? 1 : 0);
                jobj.put(KEY_EMAIL_PUSH_ENABLE, emailPushEnable ? 1 : 0);

                jobj.put(KEY_EMAIL_SENDER_SERVER,
                        emailSenderServer != null ? emailSenderServer : "");

                jobj.put(KEY_EMAIL_PORT, emailPort);

                jobj.put(KEY_EMAIL_SENDER, emailSender != null ? emailSender : "");

                jobj.put(KEY_EMAIL_SENDER_USER, emailSenderUser != null ? emailSenderUser : "");

                jobj.put(KEY_EMAIL_SENDER_PASSWORD,
                        emailSenderPassword != null ? emailSenderPassword : "");

                jobj.put(KEY_EMAIL_RECEIVER, emailReceiver != null ? emailReceiver : "");
                jobj.put(KEY_EMAIL_COPYTO, emailCopyto != null ? emailCopyto : "");
                jobj.put(KEY_MOTION_DETECT_SENSITIVITY_LEVEL, motionDetectSensitivityLevel);
                jobj.put(KEY_RECORD_ENABLE, recordEnable ? 1 : 0);
                jobj.put(KEY_SHARED, shared ? 1 : 0);
                jobj.put(KEY_SCENE, scene);
                jobj.put(KEY_MODE, mode);
                jobj.put(KEY_DEFINITION, definition);
                jobj.put(KEY_HUMAN_DETECT, humanDetectEnable ? 1 : 0);
                jobj.put(KEY_MOTION_DETECT, motionDetectEnable ? 1 : 0);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return jobj;
        }

        /**
         * Parses settings from a finished control request. A request of another type throws
         * RuntimeException, and a reply without a usable userData object returns null.
         */
        public static ParamsControlInfo newInstance(Request res) {
            if (res.getType() != PcsDev_CAM_CONTROL) {
                throw new RuntimeException("Type not match");
            }

            ParamsControlInfo info;
            try {
                info = new ParamsControlInfo(res);
            } catch (JSONException e) {
                info = null;
            } catch (UnsupportedEncodingException e) {
                info = null;
            }

            return info;
        }
    }

    /**
     * Control commands. toString returns the wire value that pack writes under the command key, so
     * RESTART packs to {"command":"restart"}.
     */
    public static enum ControlCmd {
        GET_PARAM("getparam"),
        SET_PARAM("setparam"),
        RESTART("restart"),
        DEFINITION("definition"),
        SCENE("scene"),
        MODE("mode"),
        LOGOUT("logout"),
        GET_SCHEDULE("getschedule"),
        SET_SCHEDULE("setschedule"),
        UPGRADE("upgrade");

        private String mValue;

        ControlCmd(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Base payload of a control request, holding its command. The parsing constructor also keeps
     * the device's reply in data and resultObj; both are transient, so Java serialization keeps
     * only the command.
     */
    public static class ControlInfo implements Cloneable, Serializable {
        public static final String KEY_COMMAND = "command";
        public static final String KEY_RESULT = "result";
        public static final String KEY_USER_DATA = "userData";

        private static final long serialVersionUID = 1L;

        private ControlCmd mCmd;

        transient JSONObject data;
        transient Object resultObj;

        public ControlInfo(ControlCmd cmd) {
            mCmd = cmd;
        }

        /**
         * Takes the reply's data array, picks its second element (index 1) and parses that
         * element's userData string as a JSON object. Missing pieces throw JSONException; result
         * is optional and stays null when absent.
         */
        ControlInfo(ControlCmd cmd, Request res) throws JSONException,
                UnsupportedEncodingException {
            this(cmd);

            String ustr = res.getJSONObject().getJSONArray(KEY_DATA).getJSONObject(1).getString(
                    KEY_USER_DATA);
            data = new JSONObject(ustr);
            try {
                resultObj = data.get(KEY_RESULT);
            } catch (JSONException e) {
                // ignore it
            }
        }

        public ControlCmd getCmd() {
            return mCmd;
        }

        /**
         * Default payload with only the command, for commands that take no arguments.
         */
        protected JSONObject pack() {
            JSONObject jobj = null;
            try {
                jobj = new JSONObject("{\"" + KEY_COMMAND + "\":" + "\"" + mCmd + "\"}");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return jobj;
        }

    }

    /**
     * Push-schedule payload for setschedule; the parsing constructor reads the rules from the
     * reply's result array.
     */
    public static class PushScheduleControlInfo extends ControlInfo {
        public static final String KEY_SCHEDULE = "schedule";

        private static final long serialVersionUID = 2983312242692549777L;

        /**
         * Null after the no-argument constructor, and pack iterates it, so it must be assigned
         * before packing.
         */
        public ArrayList<PushTimeRule> schedule;

        public PushScheduleControlInfo() {
            super(ControlCmd.SET_SCHEDULE);
        }

        /**
         * Each result entry becomes a PushTimeRule parsed as HH:mm:ss in the default locale. One
         * bad entry throws and discards the whole schedule.
         */
        PushScheduleControlInfo(Request res) throws UnsupportedEncodingException, JSONException,
                ParseException {
            super(ControlCmd.SET_SCHEDULE, res);

            JSONArray jarray = data.getJSONArray(KEY_RESULT);
            final int count = jarray.length();
            DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            schedule = new ArrayList<PushTimeRule>(count);
            for (int i = 0; i < count; i++) {
                schedule.add(new PushTimeRule(jarray.getJSONObject(i), format));
            }
        }

        /**
         * Writes the command and a schedule array holding one rule object per entry, in list
         * order, with times formatted as HH:mm:ss.
         */
        @Override
        protected JSONObject pack() {
            DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            JSONObject jobj = null;
            try {
                jobj = new JSONObject();
                jobj.put(KEY_COMMAND, getCmd().toString());
                JSONArray jarray = new JSONArray();
                for (PushTimeRule rule : schedule) {
                    jarray.put(rule.pack(format));
                }
                jobj.put(KEY_SCHEDULE, jarray);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return jobj;
        }

        /**
         * A null request, or one that is not of the control type, throws RuntimeException. Any
         * parse failure, including a bad time or week text, returns null.
         */
        public static PushScheduleControlInfo newInstance(Request res) {
            if (!(res instanceof Request) || res.getType() != PcsDev_CAM_CONTROL) {
                throw new RuntimeException("Type Not Match.");
            }

            PushScheduleControlInfo info;
            try {
                info = new PushScheduleControlInfo(res);
            } catch (UnsupportedEncodingException e) {
                info = null;
            } catch (JSONException e) {
                info = null;
            } catch (ParseException e) {
                info = null;
            }

            return info;
        }
    }

}
